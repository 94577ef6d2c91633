package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    /** clearAll keeps only the EULA acceptance; everything else returns to its default. */
    @Test
    public void clearAllKeepsOnlyEulaAcceptance() {
        PreferenceHelper helper = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.setEulaAccepted(true);
        helper.setupAccountCompeted(false);
        assertFalse(helper.isSetupAccountCompleted());

        helper.clearAll();
        assertTrue(helper.getEulaAccepted());
        assertTrue(helper.isSetupAccountCompleted());
    }
}
