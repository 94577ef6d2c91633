/*
 * Starts the Wi-Fi, SafetyNet and app checks, each on a new thread, and signals completion by
 * posting an ActionEvent on the default EventBus. When a check is not needed, the finish event is
 * posted at once. Otherwise the work goes to WifiCheckService or DeviceStatusChecker, and no
 * finish event is posted here on that path.
 */
package com.pelsavio.billingsecurity.launcher;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.billingsecurity.device.DeviceStatusChecker;
import org.greenrobot.eventbus.EventBus;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiCheckService;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ScanTrigger {
    private static final String LOG_TAG = LogTagUtil.forClass(ScanTrigger.class);

    /**
     * Public and not synchronized; it is set true before the Wi-Fi service starts and reset here
     * only when the start is refused.
     */
    public boolean wifiCheckRunning = false;

    private static ScanTrigger instance = null;

    public static ScanTrigger getInstance() {
        if (instance == null) {
            synchronized (ScanTrigger.class) {
                if (instance == null) {
                    instance = new ScanTrigger();
                }
            }
        }

        return instance;
    }

    public void startWifiCheck(final Context context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // A trusted network needs no check, so listeners get the finish event straight
                // away.
                if (WifiSecurityState.isTrustedWifi(context)) {
                    EventBus.getDefault().post(new ActionEvent("action_payguard_wifi_check_finish"));
                } else {
                    try {
                        // Both flags are set before startService, so the catch below clears them
                        // if the start is refused.
                        wifiCheckRunning = true;
                        WifiSecurityState.setCheckInProgress(true);
                        context.startService(new Intent(context,WifiCheckService.class));
                    } catch (IllegalStateException e) {
                        Logger.error(LOG_TAG, "Not allowed to start Wifi Check Service Intent");
                        wifiCheckRunning = false;
                        WifiSecurityState.setCheckInProgress(false);
                        EventBus.getDefault().post(new ActionEvent("action_payguard_wifi_check_finish"));
                    }
                }
            }
        });
        thread.start();
    }

    public void startSafetyNetCheck(final Context context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // When no SafetyNet check is needed, finish is posted now; otherwise
                // runSafetyNetCheck is left to report.
                if (!DeviceStatusChecker.isSafetyNetRequired()) {
                    EventBus.getDefault().post(new ActionEvent("action_safetynet_finish"));
                } else {
                    DeviceStatusChecker.runSafetyNetCheck(context);
                }
            }
        });
        thread.start();
    }

    public void startAppCheck(final Context context) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                EventBus.getDefault().post(new ActionEvent("action_appcheck_finish"));
            }
        });
        thread.start();
    }
}
