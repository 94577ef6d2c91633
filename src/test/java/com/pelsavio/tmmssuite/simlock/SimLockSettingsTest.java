package com.pelsavio.tmmssuite.simlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimLockSettingsTest {

    /** Typed preferences read back what was written; writing null brings back the key's default. */
    @Test
    public void typedPreferencesRoundTripAndFallBackToDefault() {
        AppContextProvider.set(AppContextHolder.context, RuntimeEnvironment.getApplication());
        BasePreference settings = SimLockSettings.getInstance();

        settings.set(SimLockSettings.imsiKey, "001010123456789");
        settings.set(SimLockSettings.lockSimSetting, true);
        assertEquals("001010123456789", settings.get(SimLockSettings.imsiKey));
        assertTrue(settings.get(SimLockSettings.lockSimSetting));

        settings.set(SimLockSettings.imsiKey, null);
        settings.set(SimLockSettings.lockSimSetting, null);
        assertNull(settings.get(SimLockSettings.imsiKey));
        assertFalse(settings.get(SimLockSettings.lockSimSetting));
    }
}
