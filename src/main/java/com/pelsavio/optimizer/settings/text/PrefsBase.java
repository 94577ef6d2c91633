package com.pelsavio.optimizer.settings.text;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives subclasses typed get and put access to one named private SharedPreferences file. Every
 * call fetches the preferences again from the application context. Getters fall back to the
 * default when the preferences are null, and putters open a fresh editor, write one key and commit
 * synchronously. A put returns false when there is no editor or the commit fails.
 */
public class PrefsBase {

    /**
     * Set once in the constructor, and it selects the file every accessor uses.
     */
    private String prefsName = null;
    /**
     * Holds the application context and is protected so subclasses can use it for their own
     * lookups.
     */
    protected Context context = null;

    public PrefsBase(Context context, String name) {
        super();

        this.prefsName = name;
        // A null context throws here. Storing the application context keeps a long-lived instance
        // from holding an Activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getPrefs() {

        // Android hands back the same SharedPreferences object for a given name within a process,
        // so calling this each time is cheap.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {

        SharedPreferences prefs = getPrefs();
        if (null == prefs) {
            return null;
        }

        return prefs.edit();
    }

    /**
     * Returns defValue when the key is missing. SharedPreferences throws ClassCastException if the
     * stored value has another type; the other getters behave the same way.
     */
    protected int getInt(String key, int defValue) {

        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return defValue;
        }

        return preferences.getInt(key, defValue);
    }

    protected long getLong(String key, long defValue) {

        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return defValue;
        }

        return preferences.getLong(key, defValue);
    }

    protected String getString(String key, String defValue) {

        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return defValue;
        }

        return preferences.getString(key, defValue);
    }

    protected boolean getBool(String key, boolean defValue) {

        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return defValue;
        }

        return preferences.getBoolean(key, defValue);
    }

    /**
     * Each put commits on its own, so writing several keys means several blocking disk writes. The
     * other putters follow the same pattern.
     */
    protected boolean putInt(String key, int value) {

        SharedPreferences.Editor editor = getEditor();

        if (editor == null) {
            return false;
        }

        editor.putInt(key, value);
        if (!editor.commit()) {
            return false;
        }

        return true;
    }

    protected boolean putLong(String key, long value) {

        SharedPreferences.Editor editor = getEditor();

        if (editor == null) {
            return false;
        }

        editor.putLong(key, value);
        if (!editor.commit()) {
            return false;
        }

        return true;
    }

    protected boolean putString(String key, String value) {

        SharedPreferences.Editor editor = getEditor();

        if (editor == null) {
            return false;
        }

        editor.putString(key, value);
        if (!editor.commit()) {
            return false;
        }

        return true;
    }

    protected boolean putBool(String key,boolean value) {

        SharedPreferences.Editor editor = getEditor();

        if (editor == null) {
            return false;
        }

        editor.putBoolean(key, value);
        if (!editor.commit()) {
            return false;
        }

        return true;
    }
}
