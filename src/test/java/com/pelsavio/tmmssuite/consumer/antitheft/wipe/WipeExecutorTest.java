package com.pelsavio.tmmssuite.consumer.antitheft.wipe;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WIPE command's work: a factory reset through device admin, kept pending while there is none. */
@RunWith(RobolectricTestRunner.class)
public class WipeExecutorTest {
    private final LdpTestSupport ldp = new LdpTestSupport();

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) ldp.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Test
    public void wipeErasesTheDeviceThroughDeviceAdmin() {
        ldp.grantLockRights();
        AppPrefs.setNeedWipe(true);
        WipeExecutor.startWipe();
        assertEquals(1, shadowOf(dpm()).getWipeCalledTimes());
        assertFalse(AppPrefs.getNeedWipe());
    }

    @Test
    public void withoutDeviceAdminTheWipeStaysPending() {
        AppPrefs.setNeedWipe(true);
        WipeExecutor.startWipe();
        assertEquals(0, shadowOf(dpm()).getWipeCalledTimes());
        assertTrue(AppPrefs.getNeedWipe());
    }
}
