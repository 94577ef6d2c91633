/*
 * Turns Wi-Fi state, supplicant state and screen-on broadcasts into calls on the manager's timers.
 * onReceive hands each intent to a new thread, and handleIntent runs there under a lock on the
 * class, so handling of separate broadcasts never overlaps. handleIntent returns early when the
 * optimizer config is disabled. When the smart power saver feature is gated off, it stops
 * monitoring instead of touching timers. Monitoring calls go to the manager from BatteryModel's
 * config, while timer calls go to the manager given to the constructor.
 */
package com.pelsavio.optimizer.smartwifi.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;

public class SmartWifiReceiver extends BroadcastReceiver {

    private static final String logTag = "SmartWifiReceiver";
    /**
     * Target of every timer call in handleIntent; wm there is looked up separately and receives
     * only the monitoring calls.
     */
    private SmartWifiManager manager;
    private SupplicantState supplicantState;
    /**
     * Holds the state from the latest Wi-Fi state broadcast; it is used only by the switch below.
     */
    private int lastWifiState;

    public SmartWifiReceiver(SmartWifiManager manager) {
        this.manager = manager;
    }

    public void handleIntent(Context context, Intent intent) {
        // Broadcasts without a context, an intent or an action are dropped before any lookup.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        final String action = intent.getAction();
        Logger.log("SmartWifiReceiver onReceiveAsync " + intent.getAction());

        boolean isSmartPowerSaverFeatureEnabled = FeatureGate.isFeatureEnabled(context,
                FeatureGate.FeatureType.OPTIMIZER_SMART_POWER_SAVER);
        final SmartWifiManager wm = BatteryModel
                .getInstance(context.getApplicationContext()).getOptimizerConfig().getSmartWifiManager();

        // With the optimizer config disabled, nothing changes: monitoring and timers stay as they
        // were.
        if(!BatteryModel
                .getInstance(context.getApplicationContext()).getOptimizerConfig().isEnabled()){
            return;
        }

        if (isSmartPowerSaverFeatureEnabled) {
            // startMonitoring is a no-op while monitoring, so calling it on each broadcast only
            // re-arms after the feature or setting was switched back on.
            wm.startMonitoring();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra yields WIFI_STATE_UNKNOWN, which, like ENABLED and DISABLING,
                // falls to the default case and does nothing.
                lastWifiState = intent
                        .getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                WifiManager.WIFI_STATE_UNKNOWN);

                switch (lastWifiState) {
                    case WifiManager.WIFI_STATE_ENABLING:
                        // Wi-Fi is turning on: restart the check timer
                        manager.stopResumeTimer();
                        // SmartWifiTimer.start returns without scheduling while a check or resume
                        // run is pending, so this only schedules after a stop or a finished run.
                        manager.startCheckTimer();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        // if Wi-Fi was disabled by Smart Wi-Fi, start the resume countdown;
                        // otherwise reset the timers
                        if (manager.isEnabled()) {
                            manager.startResumeCountdown();
                            // Clearing the flag here makes a later disabled broadcast, not caused
                            // by a timer action, take the reset branch.
                            manager.setEnabled(false);
                        } else {
                            manager.stopCheckTimer();
                            manager.stopResumeTimer();
                        }
                        break;
                    default:
                        break;
                }
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // The action when network is attached or detached
                supplicantState = ((SupplicantState) intent
                        .getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
                // Associating cancels the countdown and starts the check timer's resume mode.
                if (supplicantState.equals(SupplicantState.ASSOCIATING)) {
                    manager.stopResumeTimer();
                    manager.startResumeTimer();
                }
                // The two checks are independent, but a single state can match only one of them.
                if (supplicantState.equals(SupplicantState.SCANNING)) {
                    // Do the same things as the WIFI_STATE_ENABLING action
                    manager.stopResumeTimer();
                    manager.startCheckTimer();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

                Logger.log(logTag, "Action: Screen ON");

                // The screen-on action applies only when ProviderConfig.isNeitherEnabled is true,
                // and only after the check timer's last run has finished.
                if (ProviderConfig.isNeitherEnabled()) {
                    if(manager.isCheckFinished()) {
                        Logger.log(logTag, "Global build has to enable Wi-Fi");
                        manager.showNotification();
                    }
                } else {
                    Logger.log(logTag, "JP build must not do anything here.");
                }
            }
        } else {
            // With the feature gated off, stopMonitoring resets both timers if monitoring was on.
            wm.stopMonitoring();
        }

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Logger.verbose("SmartWifiReceiver onReceive " + intent.getAction());
        // Each broadcast is handled on its own new thread; handleIntent calls for close
        // broadcasts run one at a time.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is the class object, shared by all receiver instances, so even two
                // registered receivers handle intents one at a time.
                synchronized (SmartWifiReceiver.class) {
                    handleIntent(context, intent);
                }
            }
        });
        thread.start();
    }
}
