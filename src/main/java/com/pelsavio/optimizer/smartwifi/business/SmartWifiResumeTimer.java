/*
 * Runs a one-shot countdown that fires after the resume interval in minutes. When it fires with
 * the setting still on and the screen counted as on, it runs DisplayTimeoutTask if the closer flag
 * is 1 and then marks itself resumed. start always cancels any earlier countdown before
 * scheduling, so at most one task is pending per instance. stop cancels the task and clears the
 * resumed flag.
 */
package com.pelsavio.optimizer.smartwifi.business;

import android.content.Context;
import android.os.PowerManager;

import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.policy.DisplayTimeoutTask;
import com.pelsavio.optimizer.smartwifi.settings.SmartWifiSettings;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class SmartWifiResumeTimer {
    private static final String logTag = "c";

    private Timer timer;
    private TimerTask task;
    private Context context;
    private SmartWifiManager manager;
    /**
     * Set by the task when it runs with the screen on; reset by stop and by each start.
     */
    private boolean resumed = false;

    public SmartWifiResumeTimer(Context context,  SmartWifiManager manager) {
        this.context = context;
        this.manager = manager;
    }

    private boolean isScreenOn() {
        // When ProviderConfig.isNeitherEnabled is true, the screen counts as on and PowerManager
        // is not queried.
        if (ProviderConfig.isNeitherEnabled()) {
            Logger.log(logTag, "checkScreenState() - Global build does not need to check screen state, always return true");
            return true;

        } else {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    public synchronized void start() {
        // Cancelling first keeps one pending task; the stopped Timer cannot be reused, so a new
        // one is created below.
        stop();
        task = new TimerTask() {
            @Override
            public void run() {
                if (!SmartWifiSettings.getInstance(context).isSmartWifiEnabled()) {
                    return;
                }
                if(isScreenOn()) {
                    if (WifiSettings.getInstance().getWifiCloser() == 1) {
                        DisplayTimeoutTask dtt = new DisplayTimeoutTask(context);
                        dtt.execute();
                    }
                    resumed = true;
                }
            }
        };
        timer = new Timer();
        int minutes = SmartWifiSettings.getInstance(context).getResumeInterval();
        // The product is computed in int and then widened: the default 15 minutes gives 15*60*1000
        // = 900000 ms.
        long milliseconds = minutes *60* 1000;
        timer.schedule(task, milliseconds);
    }

    public synchronized void stop(){
        resumed = false;
        // Any exception from cancelling is logged and swallowed, so the fields set to null before
        // the failure stay cleared.
        try {

            if (task != null) {
                task.cancel();
                task = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            Logger.log(logTag, "stopLastUnfinishedTask exception:" + e.getMessage());
        }
    }

}
