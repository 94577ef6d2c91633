/*
 * Holds the Wi-Fi reminder flag and the Wi-Fi closer minutes. Both are read from
 * PreferenceManager2 when an instance is built and saved back on every setter call.
 */
package com.pelsavio.optimizer.alert;

import com.pelsavio.optimizer.preferences.PreferenceManager2;

public class WifiSettings {
    /**
     * Static and never persisted, unlike the two instance fields.
     */
    public static boolean enabled = false;
    private boolean wifiReminder = true;
    private int wifiCloser = 0;

    private static WifiSettings instance = null;

    public static synchronized WifiSettings getInstance() {
        if (instance == null) {
            instance = new WifiSettings();
        }
        return instance;
    }

    /**
     * Public, so other instances can exist beside the getInstance one. Each instance reads
     * preferences only when it is built, so it does not see later saves made through another
     * instance.
     */
    public WifiSettings() {
        wifiCloser = PreferenceManager2.getInt("wifi_closer", 0);
        wifiReminder = PreferenceManager2.getBoolean("wifi_reminder", true);
    }

    public void setWifiCloser(int minutes) {
        this.wifiCloser = minutes;
        PreferenceManager2.saveInt("wifi_closer", minutes);
    }

    public void setWifiReminder(boolean reminder) {
        this.wifiReminder = reminder;
        PreferenceManager2.saveBoolean("wifi_reminder", reminder);
    }

    public int getWifiCloser() {
        return wifiCloser;
    }

    public boolean isWifiReminder() {
        return wifiReminder;
    }
}
