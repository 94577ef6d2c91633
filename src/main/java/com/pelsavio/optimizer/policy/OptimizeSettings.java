/*
 * Keeps an in-memory copy of the saver states for six items, plus the brightness and
 * screen-timeout values, all loaded once from SaverReportStore when the instance is built.
 * setState writes to that map and then persists to the store. The constructor reads from
 * SaverReportStore, so SaverReportStore.init must have run before the first getInstance; otherwise
 * its prefs are still null.
 */
package com.pelsavio.optimizer.policy;

import java.util.HashMap;

import com.pelsavio.optimizer.report.SaverReportStore;

public class OptimizeSettings {

    /**
     * These strings are also the SharedPreferences keys that SaverReportStore uses, and the stored
     * value for an item sits under the key plus "_value".
     */
    public static String wifiKey        = "wifi";
    public static String bluetoothKey   = "bluetooth";
    public static String mobileDataKey  = "3g";
    public static String autoSyncKey    = "autosync";
    public static String brightnessKey  = "screen_brightness";
    public static String screenTimeoutKey = "screen_timeout";
    public static String killAppKey = "kill_app";

    /**
     * SaverReportStore stores these as the fixed codes 0 to 4 through explicit switches, so a new
     * constant needs a case there, or it is saved and read back as unavaiable.
     */
    public enum ItemState {
        unavaiable,
        started,
        stopped,
        executed,
        userupdated,
    }

    private static final String tag = "a";

    /**
     * Read from the trigger flag only in the constructor, so if the trigger was off at that
     * moment, setState does nothing for the whole life of the instance.
     */
    private boolean enabled;

    private HashMap<String, ItemState> states = new HashMap<String, ItemState>();

    /**
     * Holds entries only for brightness and screen timeout, and each is 0 when nothing was stored.
     */
    private HashMap<String, Integer> values = new HashMap<String, Integer>();

    private static OptimizeSettings instance = null;
    /**
     * Creates the shared instance lazily, and synchronized makes concurrent first callers get the
     * same object.
     */
    public static synchronized OptimizeSettings getInstance() {

        if (null == instance) {
            instance = new OptimizeSettings();
        }
        return instance;
    }

    public OptimizeSettings() {

        // killAppKey gets no preloaded entry, so the map has no state for it until setState adds
        // one.
        states.put(wifiKey, SaverReportStore.getInstance().getState(wifiKey));
        states.put(bluetoothKey, SaverReportStore.getInstance().getState(bluetoothKey));
        states.put(mobileDataKey, SaverReportStore.getInstance().getState(mobileDataKey));
        states.put(autoSyncKey, SaverReportStore.getInstance().getState(autoSyncKey));
        states.put(brightnessKey, SaverReportStore.getInstance().getState(brightnessKey));
        states.put(screenTimeoutKey, SaverReportStore.getInstance().getState(screenTimeoutKey));

        values.put(brightnessKey, SaverReportStore.getInstance().getValue(brightnessKey));
        values.put(screenTimeoutKey, SaverReportStore.getInstance().getValue(screenTimeoutKey));

        this.enabled = SaverReportStore.getInstance().isTriggerEnabled();

    }

    private void saveState(String name, ItemState state) {

        SaverReportStore.getInstance().setState(name, state);
    }

    /**
     * Null arguments and the disabled case return silently and the caller gets no signal;
     * otherwise the value is stored in memory first and then committed to disk.
     */
    public synchronized void setState(String name, ItemState state) {

        if (!enabled || null == name || null == state) {
            return;
        }

        states.put(name, state);
        saveState(name, state);
    }



}
