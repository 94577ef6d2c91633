package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.password.ui.PasswordCheckActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Turning uninstall protection on from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class UninstallProtectionActivityTest {

    @Test
    public void passwordAfterSignInTurnsProtectionOn() throws Exception {
        AccountTestSupport.reset(true);
        LdpTestSupport ldp = new LdpTestSupport();
        DevicePolicyManager dpm = (DevicePolicyManager) ldp.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(ldp.app, TMMSDeviceAdminReceiver.class));
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = (AppOpsManager) ldp.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ldp.app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        ActivityController<UninstallProtectionActivity> controller = Robolectric.buildActivity(UninstallProtectionActivity.class).setup();
        ShadowActivity page = shadowOf(controller.get());
        controller.get().findViewById(R.id.up_switcher).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        page.receiveResult(page.getNextStartedActivity(), Activity.RESULT_OK, null);
        page.getNextStartedActivity(); // the sign-in page

        controller.pause();
        ldp.signedIn();
        controller.resume();
        Intent check = page.getNextStartedActivity();
        assertEquals(PasswordCheckActivity.class.getName(), check.getComponent().getClassName());
        page.receiveResult(check, 100, null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(DeviceAdminUtil.isAdminActive(ldp.app));
        assertTrue(AppPrefs.getUpFeatureEnabled());
    }
}
