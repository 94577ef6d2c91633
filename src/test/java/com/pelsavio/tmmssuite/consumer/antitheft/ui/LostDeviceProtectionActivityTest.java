package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.ui.EditEmailAddressActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lost device protection screens: settings, lock message and device name. */
@RunWith(RobolectricTestRunner.class)
public class LostDeviceProtectionActivityTest {
    private LdpTestSupport ldp;

    @Before
    public void setUp() {
        ldp = new LdpTestSupport();
        ldp.signedIn();
    }

    @Test
    public void everyPermissionWithFindMyDeviceOnAllowsRemoteCommands() {
        ldp.grantLockRights();
        shadowOf(ldp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager ops = (AppOpsManager) ldp.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ldp.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        ContentResolver.setMasterSyncAutomatically(true);
        ldp.location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppPrefs.setCanLock(false);
        AppPrefs.setCanWipe(false);
        AppPrefs.setScream(false);

        Robolectric.buildActivity(LostDeviceProtectionActivity.class).setup();

        assertTrue(AppPrefs.getCanLock());
        assertTrue(AppPrefs.getCanWipeFlag());
        assertTrue(AppPrefs.getScream());
    }

    @Test
    public void secretSnapTurnsOnAndItsRowsOpen() {
        ldp.grantLockRights();
        shadowOf(ldp.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPrefs.setSnoopCameraSwitchStatus(false);
        LostDeviceProtectionActivity screen = Robolectric.buildActivity(LostDeviceProtectionActivity.class).setup().get();
        View switcher = screen.findViewById(R.id.snoop_camera_switcher);
        long now = SystemClock.uptimeMillis();
        switcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(AppPrefs.getSnoopCameraSwitchStatus());

        View addressRow = screen.findViewById(R.id.ll_edit_email_address);
        assertTrue(addressRow.isEnabled());
        addressRow.performClick();
        boolean opened = false;
        for (Intent started; (started = shadowOf(ldp.app).getNextStartedActivity()) != null; ) {
            opened |= started.getComponent() != null
                    && EditEmailAddressActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(opened);
    }

    @Test
    public void lockMessageIsSavedButNeverEmptied() {
        ActivityController<EditLockMessage> edit = Robolectric.buildActivity(EditLockMessage.class).setup();
        ((EditText) edit.get().findViewById(R.id.tv_msg)).setText("Reward if found: 555-0100");
        edit.get().findViewById(R.id.btn_save).performClick();
        assertEquals("Reward if found: 555-0100", AppPrefs.getMessage());

        edit = Robolectric.buildActivity(EditLockMessage.class).setup();
        ((EditText) edit.get().findViewById(R.id.tv_msg)).setText("");
        edit.get().findViewById(R.id.btn_save).performClick();
        assertEquals("Reward if found: 555-0100", AppPrefs.getMessage());
    }

    @Test
    public void newDeviceNameIsSentAndKeptOnSuccess() throws Exception {
        ActivityController<EditDeviceNameActivity> edit = Robolectric.buildActivity(EditDeviceNameActivity.class).setup();
        ((EditText) edit.get().findViewById(R.id.ed_device_name)).setText("Ann's tablet");
        View save = edit.get().findViewById(R.id.save);
        edit.get().onClick(save);

        ldp.awaitRequest("/tmpn/UpdateDeviceInfo", "DisplayName", "Ann's tablet");
        for (int i = 0; i < 100 && !edit.get().isFinishing(); i++) {
            ldp.pump();
        }
        assertTrue(edit.get().isFinishing());
        assertEquals(200, shadowOf(edit.get()).getResultCode());
        assertEquals("Ann's tablet", ldp.jobs.getDeviceName());
    }
}
