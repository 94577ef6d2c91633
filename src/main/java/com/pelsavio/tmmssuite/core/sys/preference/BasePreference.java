package com.pelsavio.tmmssuite.core.sys.preference;

import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.base.DataKey;

/**
 * Typed values in one SharedPreferences file. The key's name is the preference name; a missing
 * value reads as the key's default. Writes commit at once.
 */
public class BasePreference {
    private final SharedPreferences prefs;

    public BasePreference(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataKey<T> key) {
        Object v = prefs.getAll().get(key.toString());
        return v != null ? (T) v : key.getDefaultValue();
    }

    public <T> void set(DataKey<T> key, T value) {
        String name = key.toString();
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        } else if (value instanceof String) {
            editor.putString(name, (String) value);
        } else {
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
        }
        editor.commit();
    }

    public long getLong(DataKey<Long> key) {
        return get(key);
    }

    public void setLong(DataKey<Long> key, long value) {
        set(key, value);
    }
}
