package com.pelsavio.tmmssuite.core.sys;

import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;

import java.util.Hashtable;

/** Flags kept in memory for the life of the process. */
public class RuntimeFlags {
    private static final DataMap flags = new DataMap(new Hashtable());

    public static <T> T get(DataKey<T> key) {
        return flags.get(key);
    }

    public static void set(DataKey<Boolean> key, boolean value) {
        flags.set(key, value);
    }
}
