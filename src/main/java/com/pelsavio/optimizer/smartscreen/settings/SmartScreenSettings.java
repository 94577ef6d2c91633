package com.pelsavio.optimizer.smartscreen.settings;

import android.content.Context;

import com.pelsavio.optimizer.settings.text.PrefsBase;

/**
 * Smart screen part of the Smart Power Saver: minutes after screen off before the connections go
 * off (threshold), minutes between resumes (level), and which connections it turned off.
 */
public class SmartScreenSettings extends PrefsBase {
    public static final Object lock = new Object();
    private static SmartScreenSettings instance = null;

    public SmartScreenSettings(Context context) {
        super(context, "smart_screen");
    }

    public synchronized static SmartScreenSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SmartScreenSettings(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return getBool("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        putBool("enabled", enabled);
    }

    public boolean isSmartWifi() {
        return getBool("smart_wifi", false);
    }

    public void setSmartWifi(boolean enabled) {
        putBool("smart_wifi", enabled);
    }

    /** Wi-Fi was turned off by the saver. */
    public boolean isAutoData() {
        return getBool("auto_data", false);
    }

    public void setAutoData(boolean value) {
        putBool("auto_data", value);
    }

    /** Mobile data was turned off by the saver. */
    public boolean isAutoWifi() {
        return getBool("auto_wifi", false);
    }

    public void setAutoWifi(boolean value) {
        putBool("auto_wifi", value);
    }

    /** Bluetooth was turned off by the saver. */
    public boolean isAutoKill() {
        return getBool("auto_kill", false);
    }

    public void setAutoKill(boolean value) {
        putBool("auto_kill", value);
    }

    public boolean isAutoOptimize() {
        return getBool("auto_optimize", false);
    }

    public void setAutoOptimize(boolean value) {
        putBool("auto_optimize", value);
    }

    public int getScreenTimeout() {
        return getInt("screen_timeout", 2);
    }

    public void setScreenTimeout(int state) {
        putInt("screen_timeout", state);
    }

    public int getThreshold() {
        return getInt("threshold", 1);
    }

    public void setThreshold(int minutes) {
        putInt("threshold", minutes);
    }

    public int getLevel() {
        return getInt("level", 15);
    }

    public void setLevel(int minutes) {
        putInt("level", minutes);
    }

    public int getJobDelayMinutes() {
        return getThreshold();
    }

    public int getPeriodicInterval() {
        return getLevel();
    }
}
