package com.pelsavio.tmmssuite.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.camera.CameraActivity;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resident service: foreground notification, its receivers, its start-up work. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private static boolean hasReceiverFor(Application app, String action) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(action)) return true;
        }
        return false;
    }

    @Test
    public void startsInForegroundRegistersItsReceiversAndTakesASnapshotOnAFailedUnlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        assertEquals(30000, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(AppContextProvider.get(CacheKeys.IS_APP_INITED));
        assertTrue(hasReceiverFor(app, Intent.ACTION_SCREEN_ON));
        assertTrue(hasReceiverFor(app, "android.net.conn.CONNECTIVITY_CHANGE"));
        // the start-up thread reaches the anti-theft module, which watches the battery
        for (int i = 0; i < 100 && !hasReceiverFor(app, Intent.ACTION_BATTERY_CHANGED); i++) {
            Thread.sleep(50);
        }
        assertTrue(hasReceiverFor(app, Intent.ACTION_BATTERY_CHANGED));

        app.sendBroadcast(new Intent("UNLOCK_FAILURE_TAKE_PICTURE").putExtra("SnapReason", "unlock"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent snap = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), snap.getComponent().getClassName());
        assertEquals("unlock", snap.getStringExtra("SnapReason"));
    }
}
