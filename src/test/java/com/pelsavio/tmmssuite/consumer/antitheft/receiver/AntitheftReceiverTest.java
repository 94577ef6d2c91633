package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockPhoneThread;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** While another Android user is in front, the lock commands wait; they work again once the owner is back. */
@RunWith(RobolectricTestRunner.class)
public class AntitheftReceiverTest {
    private final LdpTestSupport ldp = new LdpTestSupport();

    @After
    public void tearDown() {
        LockPhoneThread.userInForeground = true;
        LockPhoneThread.stopLock(ldp.app);
    }

    private void unlock() {
        ldp.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNLOCK").addCategory(ldp.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlockWaitsWhileAnotherUserIsInFront() {
        AppPrefs.setLock(true);
        new AndroidUserSwitchReceiver().onReceive(ldp.app, new Intent(Intent.ACTION_USER_BACKGROUND));
        unlock();
        assertTrue(AppPrefs.isLocked());

        new AndroidUserSwitchReceiver().onReceive(ldp.app, new Intent(Intent.ACTION_USER_FOREGROUND));
        unlock();
        assertFalse(AppPrefs.isLocked());
    }
}
