package com.pelsavio.tmmssuite.core.sys.preference;

import com.pelsavio.tmmssuite.core.base.DataKey;

/** A boolean preference of a BasePreference file. */
public class BooleanPreference extends DataKey<Boolean> {
    public BooleanPreference(String key, boolean defaultValue) {
        super(key, defaultValue);
    }
}
