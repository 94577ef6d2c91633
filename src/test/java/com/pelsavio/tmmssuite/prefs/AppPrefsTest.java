package com.pelsavio.tmmssuite.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private SharedPreferences file;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        file = app.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
    }

    @Test
    public void wifiRiskFollowsTheLastCheck() {
        assertFalse(AppPrefs.isWifiChecked());
        assertFalse(AppPrefs.isWifiRiskFound());

        AppPrefs.setWifiCheckCurrentName("HomeNet");
        AppPrefs.setWifiCheckEncrypt(false);
        assertTrue(AppPrefs.isWifiChecked());
        assertTrue(AppPrefs.isWifiRiskFound());

        AppPrefs.setWifiCheckEncrypt(true);
        AppPrefs.setWifiCheckMitm(true);
        assertTrue(AppPrefs.isWifiRiskFound());
    }
}
