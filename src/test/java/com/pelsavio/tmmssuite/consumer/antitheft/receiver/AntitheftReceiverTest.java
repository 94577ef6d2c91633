package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockPhoneThread;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockScreenUIService;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** While another Android user is in front, the lock steps aside and commands wait; the lock is back once the owner is. */
@RunWith(RobolectricTestRunner.class)
public class AntitheftReceiverTest {
    private final LdpTestSupport ldp = new LdpTestSupport();

    @After
    public void tearDown() {
        LockPhoneThread.userInForeground = true;
        ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNLOCK").addCategory(ldp.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean userSwitchWatched() {
        for (ShadowApplication.Wrapper w : shadowOf(ldp.app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(Intent.ACTION_USER_FOREGROUND)) return true;
        }
        return false;
    }

    @Test
    public void lockStepsAsideForAnotherUserAndComesBack() {
        ldp.signedIn();
        ldp.enableAccessibility();
        ShadowSettings.setCanDrawOverlays(true);
        ldp.pump();
        Robolectric.buildService(MainService.class).create();
        for (int i = 0; i < 100 && !userSwitchWatched(); i++) {
            ldp.pump();
        }
        assertTrue("watched", userSwitchWatched());
        ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.LOCK").addCategory(ldp.app.getPackageName())
                .putExtra("uninstall", true));
        Intent start = ldp.awaitService(LockScreenUIService.class);
        Robolectric.buildService(LockScreenUIService.class, start).create().startCommand(0, 1);
        assertTrue(LockScreenUIService.isLockActive());

        ldp.app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        ldp.pump();
        assertFalse(LockScreenUIService.isLockActive());
        // the unlock the overlay sends as it steps aside waits too
        assertTrue(AppPrefs.isLocked());
        ldp.startedServices.clear();

        ldp.app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        ldp.awaitService(LockScreenUIService.class);
    }
}
