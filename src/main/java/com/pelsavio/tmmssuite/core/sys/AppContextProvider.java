package com.pelsavio.tmmssuite.core.sys;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.app.module.ModuleBase;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Process-wide values by key (AppContextHolder names them). The application stores its context
 * here first of all.
 */
public class AppContextProvider {
    public static String appPackage;

    private static final DataKey<Object> marsConfigKey = new DataKey<Object>("KeyMarsConfigProvider");

    private static final DataMap values = new DataMap(new Hashtable());

    public static <T> T get(DataKey<T> key) {
        return values.get(key);
    }

    public static <T> T getContext(DataKey<T> key) {
        return get(key);
    }

    public static <T> T getAppContext(DataKey<T> key) {
        return get(key);
    }

    public static <T> void set(DataKey<T> key, T value) {
        values.set(key, value);
    }

    public static <T> void put(DataKey<T> key, T value) {
        set(key, value);
    }

    public static <T> void register(DataKey<T> key, T value) {
        set(key, value);
    }

    public static void registerModule(DataKey<ModuleBase> key, ModuleBase module) {
        set(key, module);
    }

    /** Runs a start-up action once; true when it succeeded. */
    public static boolean register(Action action) {
        return action.execute();
    }

    public static boolean registerAction(Action action) {
        return register(action);
    }

    /** The version-info map, whichever context key asks for it. */
    public static HashMap<String, String> getInfoMap(DataKey<?> key) {
        return get(AppContextHolder.VERSION_INFO);
    }

    public static void setMarsConfigProvider(Object provider) {
        set(marsConfigKey, provider);
    }
}
