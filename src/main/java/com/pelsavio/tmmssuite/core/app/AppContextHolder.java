package com.pelsavio.tmmssuite.core.app;

import android.content.Context;

import com.pelsavio.tmmssuite.core.app.module.ModuleBase;
import com.pelsavio.tmmssuite.core.base.DataKey;

import java.util.HashMap;

/**
 * Keys of the values AppContextProvider holds for the whole process. The application context has
 * one key under several names.
 */
public class AppContextHolder {
    public static final DataKey<Context> context = new DataKey<Context>("KeyAppContext");
    public static final DataKey<Context> APP_CONTEXT = context;
    public static final DataKey<Context> APP_CONTEXT_KEY = context;
    public static final DataKey<Context> CONTEXT_KEY = context;
    public static final DataKey<Context> app = context;
    public static final DataKey<Context> appContext = context;
    public static final DataKey<Context> appContextKey = context;
    public static final DataKey<Context> application = context;
    public static final DataKey<Context> instance = context;

    public static final DataKey<Boolean> BOOTED = new DataKey<Boolean>("KeyBooted", false);
    public static final DataKey<Boolean> KEY_NOT_CESSP = new DataKey<Boolean>("KeyNotCessp");
    public static final DataKey<Boolean> simCheckPending = new DataKey<Boolean>("KeySimCheckPending", false);
    public static final DataKey<Integer> appVersionKey = new DataKey<Integer>("KeyAppVersion");

    /** Component versions shown by the version screen; one map under two names. */
    public static final DataKey<HashMap<String, String>> VERSION_INFO =
            new DataKey<HashMap<String, String>>("KeyVersionInfo", new HashMap<String, String>());
    public static final DataKey<HashMap<String, String>> infoMap = VERSION_INFO;
    public static final DataKey<HashMap<String, String>> REMOTE_CONFIG_VALUES =
            new DataKey<HashMap<String, String>>("KeyRemoteConfigValues", new HashMap<String, String>());

    /** The browser monitor module. */
    public static final DataKey<ModuleBase> moduleKey = new DataKey<ModuleBase>("KeyBrowserMonitor");
}
