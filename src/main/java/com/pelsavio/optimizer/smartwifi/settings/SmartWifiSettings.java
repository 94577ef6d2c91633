/*
 * Stores the Smart Wi-Fi switch and two intervals in minutes through PrefsBase under the name
 * "smart_wifi". When nothing is stored, the switch reads as off, the check interval as 3 minutes
 * and the resume interval as 15 minutes.
 */
package com.pelsavio.optimizer.smartwifi.settings;

import android.content.Context;

import com.pelsavio.optimizer.settings.text.PrefsBase;

public class SmartWifiSettings extends PrefsBase {
    private static SmartWifiSettings instance = null;

    public SmartWifiSettings(Context context) {
        super(context, "smart_wifi");
    }

    /**
     * Lazy singleton that keeps the first context; the public constructor still allows separate
     * instances.
     */
    public synchronized static SmartWifiSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SmartWifiSettings(context);
        }
        return instance;
    }

    public void setCheckInterval(int minutes) {
        // No range check is made; the timers multiply the stored value by 60000 in int arithmetic.
        putInt("time_when_smart_wifi_check", minutes);
    }

    public void setSmartWifiEnabled(boolean smartWifiEnabled) {
        putBool("fun_is_smart_wifi_check", smartWifiEnabled);
    }

    /**
     *  Whether Smart Wi-Fi is enabled.
     */
    public boolean isSmartWifiEnabled() {
        return getBool("fun_is_smart_wifi_check", false);
    }

    /**
     * @return how long, in minutes, Smart Wi-Fi waits before its check.
     */
    public int getCheckInterval() {
        // The default 3 is used when nothing is stored, giving a 180000 ms wait in SmartWifiTimer.
        return getInt("time_when_smart_wifi_check",
                3
        );
    }

    public void setResumeInterval(int minutes) {
        putInt("time_when_smart_wifi_resume", minutes);
    }

    /**
     * @return how long, in minutes, Smart Wi-Fi waits before resuming.
     */
    public int getResumeInterval() {
        // The default 15 is used when nothing is stored, giving a 900000 ms wait in
        // SmartWifiResumeTimer.
        return getInt("time_when_smart_wifi_resume",
                15
        );
    }

}
