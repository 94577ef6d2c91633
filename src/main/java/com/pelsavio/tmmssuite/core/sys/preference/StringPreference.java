package com.pelsavio.tmmssuite.core.sys.preference;

import com.pelsavio.tmmssuite.core.base.DataKey;

/** A string preference of a BasePreference file; one instance may be re-keyed and reused. */
public class StringPreference extends DataKey<String> {
    public StringPreference(String key, String defaultValue) {
        super(key, defaultValue);
    }

    public void setKey(String key) {
        name = key;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
