/*
 * Runs a single one-shot task in either of two modes, check (start) or resume (startResume); both
 * wait the check interval. When the task fires with the setting on, Wi-Fi on but unconnected and
 * the screen counted as on, and its mode flag still set, it marks the manager enabled, sets the
 * closer flag to 1 and runs AppStopTask. Afterwards, only if it is still the current task, it
 * clears its pending flag and sets finished. The pending flags block repeat scheduling; stop
 * cancels everything and clears all three flags.
 */
package com.pelsavio.optimizer.smartwifi.business;

import android.content.Context;
import android.os.PowerManager;

import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.policy.AppStopTask;
import com.pelsavio.optimizer.smartwifi.settings.SmartWifiSettings;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <li> Starting a minute count down clock
 * <li> Before finishing, this clock could be canceled
 */
public class SmartWifiTimer {
    private static final String logTag = "a";

    private Timer timer;
    private TimerTask task;
    private Context context;
    private SmartWifiManager manager;
    /**
     * True from a start until its task completes as the current task or stop runs.
     */
    protected boolean checkPending;
    /**
     * True from a startResume until its task completes as the current task or stop runs; while
     * set, start and startResume both return early.
     */
    private boolean resumePending;
    /**
     * Set by a completing current task and cleared by stop; isFinished reads it without the lock.
     */
    private boolean finished = false;

    public SmartWifiTimer(Context context, SmartWifiManager manager) {
        this.context = context;
        this.manager = manager;
        this.checkPending = false;
        this.resumePending = false;
    }

    private boolean isScreenOn() {
        // When ProviderConfig.isNeitherEnabled is true, the screen counts as on and PowerManager
        // is not queried.
        if (ProviderConfig.isNeitherEnabled()) {
            Logger.log(logTag, "checkScreenState() - Don't care screen state on Global Build");
            return true;
        } else {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    private void scheduleTask() {
        int minutes = SmartWifiSettings.getInstance(context).getCheckInterval();
        // Both modes use the check interval; the default 3 minutes gives 3*60*1000 = 180000 ms,
        // computed in int.
        long milliseconds = minutes * 60 * 1000;
        timer.schedule(task, milliseconds);
    }

    public synchronized void start() {
        // a timer is already pending
        if (resumePending || checkPending) {
            return;
        } else {
            // A cancelled java.util.Timer cannot schedule again, so stop discards it and a new
            // Timer is created below.
            stop();
            task = new TimerTask() {
                @Override
                public void run() {
                    // recheck state because it can change dynamically
                    if (!SmartWifiSettings.getInstance(context).isSmartWifiEnabled()) {
                        return;
                    }
                    // act only if Wi-Fi is on and not connected
                    if (NetworkHelper.isWifiOn(context)
                            && NetworkHelper.isWifiConnected(context) == false) {
                        if(isScreenOn()){
                            // A check run acts only if no resume run was started and its own flag
                            // was not cleared by stop; these flags are read without the lock.
                            if (!resumePending && checkPending) {
                                manager.setEnabled(true);
                                WifiSettings.getInstance().setWifiCloser(1);
                                AppStopTask ast = new AppStopTask(context);
                                ast.execute();
                            }
                        }
                    }
                    synchronized (SmartWifiTimer.this) {
                        // If this task was cancelled or replaced, task points elsewhere or is
                        // null, so its completion cannot clear a newer run's flag.
                        if (task == this) {
                            checkPending = false;
                            finished = true;
                        }
                    }
                }
            };
            timer = new Timer();
            scheduleTask();
            checkPending = true;
        }
    }

    public synchronized void startResume() {
        // a resume timer is already pending
        if (resumePending) {
            return;
        } else {
            stop();
            task = new TimerTask() {
                @Override
                public void run() {
                    // recheck state because it can change dynamically
                    if (!SmartWifiSettings.getInstance(context).isSmartWifiEnabled()) {
                        return;
                    }
                    // act only if Wi-Fi is on and not connected
                    if (NetworkHelper.isWifiOn(context)
                            && NetworkHelper.isWifiConnected(context) == false) {
                        if(resumePending && isScreenOn()){
                            manager.setEnabled(true);
                            WifiSettings.getInstance().setWifiCloser(1);
                            AppStopTask ast = new AppStopTask(context);
                            ast.execute();
                        }
                    }
                    synchronized (SmartWifiTimer.this) {
                        if (task == this) {
                            resumePending = false;
                            finished = true;
                        }
                    }
                }
            };
            timer = new Timer();
            scheduleTask();
            // The flag is set under the method lock, which the task's completion block also takes,
            // so it cannot be cleared before it is set.
            resumePending = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public synchronized void stop() {
        // Clearing finished means isCheckFinished reports false until a new run completes.
        finished = false;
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
        checkPending = false;
        resumePending = false;
    }

}
