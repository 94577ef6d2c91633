package com.pelsavio.tmmssuite.simlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimLockSettingsTest {

    /** Typed preferences read their defaults until written; writes land in the file at once. */
    @Test
    public void typedPreferencesDefaultAndCommit() {
        Context app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        BasePreference settings = SimLockSettings.getInstance();
        assertNull(settings.get(SimLockSettings.imsiKey));
        assertFalse(settings.get(SimLockSettings.lockSimSetting));

        settings.set(SimLockSettings.imsiKey, "001010123456789");
        settings.set(SimLockSettings.lockSimSetting, true);

        SharedPreferences file = app.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        assertEquals("001010123456789", file.getString("SimIMSI", null));
        assertTrue(file.getBoolean("LOCK_SIM", false));
        settings.set(SimLockSettings.imsiKey, null);
        assertFalse(file.contains("SimIMSI"));
    }
}
