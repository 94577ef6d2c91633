package com.pelsavio.tmmssuite.core.sys.preference;

import com.pelsavio.tmmssuite.core.base.DataKey;

/** An int preference of a BasePreference file. */
public class IntPreference extends DataKey<Integer> {
    public IntPreference(String key, int defaultValue) {
        super(key, defaultValue);
    }
}
