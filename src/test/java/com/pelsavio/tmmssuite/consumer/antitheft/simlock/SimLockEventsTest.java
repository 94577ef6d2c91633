package com.pelsavio.tmmssuite.consumer.antitheft.simlock;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.simlock.SimLockSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SIM watch: another SIM card in the device locks it. */
@RunWith(RobolectricTestRunner.class)
public class SimLockEventsTest {
    private final LdpTestSupport ldp = new LdpTestSupport();

    @After
    public void tearDown() {
        ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNLOCK").addCategory(ldp.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newSimCardLocksTheDevice() throws Exception {
        ldp.signedInWithLicence();
        ldp.grantLockRights();
        shadowOf(ldp.app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        AppPrefs.setSimWatch(true);
        SimLockSettings.getInstance().set(SimLockSettings.imsiKey, "466920000000001");
        TelephonyManager tm = (TelephonyManager) ldp.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId("466920000000002");

        SimLockEvents.registerSimListeners();
        for (int i = 0; i < 300 && !AppPrefs.getLockSim(); i++) {
            ldp.pump();
        }
        assertTrue(AppPrefs.getLockSim());
        assertTrue(AppPrefs.isLocked());
    }
}
