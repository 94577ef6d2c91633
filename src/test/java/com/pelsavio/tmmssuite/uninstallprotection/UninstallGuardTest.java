package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Display status: 0 off, 3 on without device admin, 1 on but a permission missing, 2 on; once on,
 * a request to drop device admin sends the lock broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class UninstallGuardTest {
    @Test
    public void displayStatusFollowsSwitchAdminAndPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DeviceAdminUtil keeps the policy manager of the first application it met; this test's is new
        java.lang.reflect.Field pm = DeviceAdminUtil.class.getDeclaredField("policyManager");
        pm.setAccessible(true);
        pm.set(null, null);
        assertEquals(0, UninstallGuard.getDisplayStatus(app, false));

        AppPrefs.setUpFeatureEnabled(true);
        assertEquals(3, UninstallGuard.getDisplayStatus(app, false));
        assertFalse(UninstallGuard.isProtectionEnabled(app));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, TMMSDeviceAdminReceiver.class));
        assertEquals(1, UninstallGuard.getDisplayStatus(app, false));
        assertEquals(2, UninstallGuard.getDisplayStatus(app, true));

        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(2, UninstallGuard.getDisplayStatus(app, false));
        assertTrue(UninstallGuard.isProtectionEnabled(app));

        new TMMSDeviceAdminReceiver().onDisableRequested(app, new Intent());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent lock = sent.get(sent.size() - 1);
        assertEquals("com.pelsavio.tmmssuite.LOCK", lock.getAction());
        assertTrue(lock.getBooleanExtra("uninstall", false));
    }
}
