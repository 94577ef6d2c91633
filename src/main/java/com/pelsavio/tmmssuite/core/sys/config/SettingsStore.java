package com.pelsavio.tmmssuite.core.sys.config;

import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;

/** A settings file read and written by typed keys. */
public class SettingsStore extends BasePreference {
    public SettingsStore(SharedPreferences prefs) {
        super(prefs);
    }
}
