package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen shown where the app may not draw over others: the password lifts it, and so does an unlock from elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    private LdpTestSupport ldp;
    private LockScreenActivity lock;

    @Before
    public void setUp() {
        ldp = new LdpTestSupport();
        ldp.signedIn();
        ldp.enableAccessibility();
        ShadowSettings.setCanDrawOverlays(false);
        ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.LOCK").addCategory(ldp.app.getPackageName())
                .putExtra("uninstall", true));
        Intent shown = null;
        for (int i = 0; i < 300 && shown == null; i++) {
            ldp.pump();
            for (Intent started; (started = shadowOf(ldp.app).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null
                        && LockScreenActivity.class.getName().equals(started.getComponent().getClassName())) {
                    shown = started;
                }
            }
        }
        assertNotNull(shown);
        lock = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
    }

    @After
    public void tearDown() {
        unlockBroadcast();
    }

    private void unlockBroadcast() {
        ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNLOCK").addCategory(ldp.app.getPackageName())
                .setPackage(ldp.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enter(String password) {
        ((EditText) lock.findViewById(R.id.password)).setText(password);
        lock.findViewById(R.id.unlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyTheAccountPasswordUnlocks() {
        enter("wrong-password");
        assertFalse(lock.isFinishing());
        assertTrue(AppPrefs.isLocked());

        enter(LdpTestSupport.PASSWORD);
        assertTrue(lock.isFinishing());
        assertFalse(AppPrefs.isLocked());
        Intent unlock = null;
        for (Intent sent : shadowOf(ldp.app).getBroadcastIntents()) {
            if ("com.pelsavio.tmmssuite.UNLOCK".equals(sent.getAction())) {
                unlock = sent;
            }
        }
        // A broadcast to the manifest receiver reaches it on Android 8+ only when it names the app.
        assertEquals(ldp.app.getPackageName(), unlock.getPackage());
    }

    @Test
    public void unlockFromElsewhereClosesTheLockScreen() {
        assertTrue(AppPrefs.isLocked());
        unlockBroadcast();
        assertFalse(AppPrefs.isLocked());
        assertTrue(lock.isFinishing());
    }
}
