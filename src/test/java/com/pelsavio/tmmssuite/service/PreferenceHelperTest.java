package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    /** clearAll keeps only the EULA acceptance; everything else returns to its default. */
    @Test
    public void clearAllKeepsOnlyEulaAcceptance() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper helper = PreferenceHelper.getInstance(app);
        assertFalse(helper.getEulaAccepted());
        assertTrue(helper.isSetupAccountCompleted());

        helper.setEulaAccepted(true);
        helper.setupAccountCompeted(false);
        assertTrue(app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getBoolean("EulaAccepted", false));

        helper.clearAll();
        assertTrue(helper.getEulaAccepted());
        assertTrue(helper.isSetupAccountCompleted());
    }
}
