/*
 * A lazily created singleton preference store over the "share_preference" file, the same file
 * AlarmScheduler uses for its random update time. It declares three keys: the stored IMSI, which
 * defaults to null, and the airplane-mode and SIM-lock flags, which default to false.
 */
package com.pelsavio.tmmssuite.simlock;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;
import com.pelsavio.tmmssuite.core.sys.preference.BooleanPreference;
import com.pelsavio.tmmssuite.core.sys.preference.StringPreference;

public class SimLockSettings extends BasePreference {
    public static final StringPreference imsiKey = new StringPreference("SimIMSI", null);
    public static final BooleanPreference airPlaneModeSetting =
            new BooleanPreference("air_plane_mode_on", false);
    public static final BooleanPreference lockSimSetting = new BooleanPreference("LOCK_SIM", false);

    private static BasePreference instance = null;

    /**
     * Built once under the class lock, so the app context must be registered with
     * AppContextProvider before the first call.
     */
    public static synchronized BasePreference getInstance() {
        if (instance == null) {
            SharedPreferences preferences = AppContextProvider
                    .getContext(AppContextHolder.CONTEXT_KEY)
                    .getSharedPreferences("share_preference", Context.MODE_PRIVATE);
            instance = new SimLockSettings(preferences);
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the store.
     */
    private SimLockSettings(SharedPreferences sharedPreferences) {
        super(sharedPreferences);
    }
}
