package com.pelsavio.tmmssuite.consumer.antitheft.simlock;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.simlock.SimLockSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SIM watch: another SIM card in the device asks for the SIM lock. */
@RunWith(RobolectricTestRunner.class)
public class SimLockEventsTest {
    private final LdpTestSupport ldp = new LdpTestSupport();

    @Test
    public void newSimCardAsksForTheLock() throws Exception {
        ldp.signedIn();
        shadowOf(ldp.app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        AppPrefs.setSimWatch(true);
        SimLockSettings.getInstance().set(SimLockSettings.imsiKey, "466920000000001");
        TelephonyManager tm = (TelephonyManager) ldp.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId("466920000000002");

        SimLockEvents.registerSimListeners();
        Intent lock = null;
        for (int i = 0; i < 300 && lock == null; i++) {
            ldp.pump();
            for (Intent sent : shadowOf(ldp.app).getBroadcastIntents()) {
                if ("com.pelsavio.tmmssuite.LOCK".equals(sent.getAction())) {
                    lock = sent;
                }
            }
        }
        assertNotNull(lock);
        assertTrue(lock.getBooleanExtra("sim_lock", false));
        assertTrue(lock.hasCategory(ldp.app.getPackageName()));
        // The manifest receiver gets it on Android 8+ only when it names the app.
        assertEquals(ldp.app.getPackageName(), lock.getPackage());
    }
}
