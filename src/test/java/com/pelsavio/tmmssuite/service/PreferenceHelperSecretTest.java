package com.pelsavio.tmmssuite.service;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Secrets PreferenceHelper keeps are stored encrypted and read back in the clear. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperSecretTest {

    @Test
    public void superKeyIsStoredEncrypted() {
        Application app = RuntimeEnvironment.application;
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.setSuperKey("778899");
        for (Object value : app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(String.valueOf(value).contains("778899"));
        }
        assertEquals("778899", prefs.superKey());
    }
}
