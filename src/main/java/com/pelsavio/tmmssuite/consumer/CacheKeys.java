/*
 * Constant typed keys for values looked up by name; only IS_APP_INITED is given a default, false,
 * while the module and JSON keys are built from a name alone.
 */
package com.pelsavio.tmmssuite.consumer;

import com.pelsavio.tmmssuite.core.app.module.ModuleBase;
import com.pelsavio.tmmssuite.core.base.DataKey;

import org.json.JSONObject;

public interface CacheKeys {
    public static final DataKey<Boolean> IS_APP_INITED = new DataKey<Boolean>("IsAppInited", Boolean.valueOf(false));
    public static final DataKey<ModuleBase> PHONE_MONITOR = new DataKey<ModuleBase>("PhoneMonitor");
    public static final DataKey<ModuleBase> SMS_MONITOR = new DataKey<ModuleBase>("SmsMonitor");
    public static final DataKey<JSONObject> CLEAN_TOOL_INDEX_JSON = new DataKey<JSONObject>("CleanToolIndexJson");
}
