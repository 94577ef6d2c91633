/*
 * Ties Smart Wi-Fi decisions to broadcasts and timers in one shared instance. startReceiver turns
 * monitoring on and registers a SmartWifiReceiver for Wi-Fi state, supplicant state and screen-on
 * broadcasts; that receiver then calls back into the timer methods here. Both startCheckTimer and
 * startResumeTimer use the same SmartWifiTimer in different modes, while startResumeCountdown
 * drives a separate SmartWifiResumeTimer. The enabled flag is set by the timer tasks when they act
 * and is read and cleared by the receiver when Wi-Fi turns off.
 */
package com.pelsavio.optimizer.smartwifi.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.policy.DisplayTimeoutTask;
import com.pelsavio.optimizer.smartwifi.settings.SmartWifiSettings;

/**
 * Manager of Wifi
 */
public class SmartWifiManager {

    /**
     * Created on first use; set back to null by stopCheckTimer, so the next start builds a new
     * timer with clear pending flags.
     */
    private SmartWifiTimer checkTimer;
    /**
     * Created on first use by startResumeCountdown; set back to null by stopResumeTimer.
     */
    private SmartWifiResumeTimer resumeTimer;
    private Context context;

    private BroadcastReceiver receiver = null;
    /**
     * True only between a startMonitoring that found the setting on and the next stopMonitoring,
     * so applyState and resetTimers run once per change.
     */
    private boolean monitoring = false;

    /**
     * Set to true by a SmartWifiTimer task when it acts; the receiver reads it when Wi-Fi reports
     * disabled and then clears it.
     */
    private boolean enabled;

    private static SmartWifiManager instance;

    private SmartWifiManager(Context context) {
        this.context = context;
        this.enabled = false;
    }

    /**
     * Lazy singleton: the context from the first call is kept, and contexts passed later are
     * ignored.
     */
    public synchronized static SmartWifiManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmartWifiManager(context);
        }
        return instance;
    }

    /**
     * Three cases: Wi-Fi on and unconnected starts the resume mode of the check timer; Wi-Fi on
     * and connected does nothing; Wi-Fi off with closer flag 1 runs DisplayTimeoutTask and clears
     * enabled.
     */
    public void applyState() {
        if (NetworkHelper.isWifiEnabled(context)) {
            if (!NetworkHelper.isWifiConnected(context)) {
                startResumeTimer();
            }
        } else if(WifiSettings.getInstance().getWifiCloser() == 1){
            DisplayTimeoutTask dtt = new DisplayTimeoutTask(context);
            dtt.execute();

            setEnabled(false);
        }

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stops both timers first, then applies the same closer-flag branch as applyState whatever the
     * Wi-Fi state.
     */
    public void resetTimers() {
        stopCheckTimer();
        stopResumeTimer();
        if(WifiSettings.getInstance().getWifiCloser() == 1){
            DisplayTimeoutTask dtt = new DisplayTimeoutTask(context);
            dtt.execute();

            setEnabled(false);
        }
    }

    /**
     * Only writes the stored setting; monitoring and timers are left as they are until the next
     * startMonitoring or broadcast.
     */
    public void setSmartWifiEnabled(boolean smartWifiEnabled) {
        SmartWifiSettings.getInstance(context).setSmartWifiEnabled(smartWifiEnabled);
    }


    public void startCheckTimer() {
        if(checkTimer == null){
            checkTimer = new SmartWifiTimer(context, this);
        }
        checkTimer.start();

    }

    /**
     * Starts the resume mode of checkTimer, not resumeTimer; SmartWifiTimer.startResume returns
     * early while a resume run is already pending.
     */
    public void startResumeTimer() {
        if(checkTimer == null){
            checkTimer = new SmartWifiTimer(context, this);
        }
        checkTimer.startResume();
    }

    /**
     * Returns false when no check timer exists, which includes any time after stopCheckTimer.
     */
    public boolean isCheckFinished(){
        if(checkTimer == null){
            return false;
        }
        return checkTimer.isFinished();
    }

    public void stopCheckTimer() {
        if (checkTimer != null) {
            checkTimer.stop();
            checkTimer = null;
        }

    }

    /**
     * The existing timer is reused; its start cancels any pending countdown and schedules a new
     * one.
     */
    public void startResumeCountdown() {
        if (resumeTimer == null) {
            resumeTimer = new SmartWifiResumeTimer(context, this);
        }

        resumeTimer.start();
    }

    public void stopResumeTimer() {

        if (resumeTimer != null) {
            resumeTimer.stop();
            resumeTimer = null;
        }
    }

    void showNotification() {
        DisplayTimeoutTask dtt = new DisplayTimeoutTask(context);
        dtt.execute();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void startMonitoring() {
        if (monitoring) {
            return;
        }
        // With the setting off, monitoring stays false, so a later call or broadcast can still
        // start it.
        if (SmartWifiSettings.getInstance(context).isSmartWifiEnabled()) {
            monitoring = true;
            applyState();
        }
    }

    public void stopMonitoring() {
        if (!monitoring) {
            return;
        }
        monitoring = false;
        // Reached only when monitoring was on, so timers are reset once per stop.
        resetTimers();
    }

    public void onStart(){
        startMonitoring();
    }

    public void onStop(){
        stopMonitoring();
    }

    /**
     * Monitoring starts before the receiver is registered, so state is applied even before the
     * first broadcast arrives.
     */
    public void startReceiver() {
        startMonitoring();
        receiver = new SmartWifiReceiver(this);
        IntentFilter intentFilter = new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(receiver, intentFilter);
    }

    public boolean isSmartWifiEnabled() {
        return SmartWifiSettings.getInstance(context).isSmartWifiEnabled();
    }

    public void stopReceiver() {
        // Monitoring stops before unregistering; the null check makes a second call only repeat
        // the no-op stopMonitoring.
        stopMonitoring();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

}
