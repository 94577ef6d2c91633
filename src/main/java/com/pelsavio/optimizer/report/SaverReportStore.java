/*
 * Persists the saver ItemState of each item as an int code and reads per-item integer values and a
 * trigger flag from the private preferences file "saver_report". prefs is static and is opened
 * only by init, so init must run before any instance method, all of which dereference prefs.
 * getState and setState are inverse mappings over the codes 0 to 4.
 */
package com.pelsavio.optimizer.report;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.optimizer.policy.OptimizeSettings.ItemState;

/**
 * A store to save setting changes for power saving.
 * Data is stored in SharedPreferences.
 */
public class SaverReportStore {

    /**
     * Shared by every caller and null until init runs.
     */
    private static SharedPreferences prefs;
    private static Context context;

    private static SaverReportStore instance;
    public static synchronized SaverReportStore getInstance(){

        if (instance == null) {
            instance = new SaverReportStore();
        }
        return instance;
    }

    /**
     * A later call replaces context but keeps the prefs opened first.
     */
    public static void init(Context ctx) {
        context = ctx;
        if (prefs == null) {
            prefs = context.getSharedPreferences("saver_report", Context.MODE_PRIVATE);
        }
    }

    /**
     * A missing key reads as 0 and maps to unavaiable, so a key that was never written looks the
     * same as one stored as unavaiable, and an unknown code such as 7 falls back to unavaiable
     * too.
     */
    public ItemState getState(String Key) {

        int state = prefs.getInt(Key, 0);
        switch (state) {
            case 0: return ItemState.unavaiable;
            case 1: return ItemState.started;
            case 2: return ItemState.stopped;
            case 3: return ItemState.executed;
            case 4: return ItemState.userupdated;
            default : break;
        }

        return ItemState.unavaiable;
    }

    /**
     * A null state throws in the switch. OptimizeSettings.setState filters out null before calling
     * here.
     */
    public void setState(String Key, ItemState state) {

        SharedPreferences.Editor editor = prefs.edit();

        switch (state) {
            case unavaiable:
                editor.putInt(Key, 0);
                break;
            case started:
                editor.putInt(Key, 1);
                break;
            case stopped:
                editor.putInt(Key, 2);
                break;
            case executed:
                editor.putInt(Key, 3);
                break;
            case userupdated:
                editor.putInt(Key, 4);
                break;
            default:
                editor.putInt(Key, 0);
                break;
        }

        // commit writes synchronously on the calling thread, and its result is ignored.
        editor.commit();
    }

    public int getValue(String Key) {
        // For example, "screen_brightness" reads "screen_brightness_value", which gives 0 when
        // absent.
        return prefs.getInt(Key + "_value", 0);
    }

    public boolean isTriggerEnabled() {
        // Gives false until "trigger_fun_value" has been written.
        return prefs.getBoolean("trigger_fun_value", false);
    }
}
