package com.pelsavio.tmmssuite.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    private final Application app = RuntimeEnvironment.application;

    @Test
    public void runtimePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(PermissionUtil.hasPermission(app, Manifest.permission.CALL_PHONE));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(PermissionUtil.hasPermission(app, Manifest.permission.CALL_PHONE));
    }

    @Test
    public void drawingOverOtherApps() {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PermissionUtil.canDrawOverlays(app));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PermissionUtil.canDrawOverlays(app));
    }

    @Test
    public void usageAccess() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        assertFalse(PermissionUtil.hasUsageAccess(app));
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertTrue(PermissionUtil.hasUsageAccess(app));
    }

    // Only the app's own service counts, and only while accessibility is on.
    @Test
    public void accessibilityServiceOfThisApp() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/com.other.Reader");
        assertFalse(PermissionUtil.isAccessibilityEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/com.other.Reader:" + app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        assertTrue(PermissionUtil.isAccessibilityEnabled(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        assertFalse(PermissionUtil.isAccessibilityEnabled(app));
    }

    @Test
    public void deviceAdminOfThisApp() {
        assertFalse(PermissionUtil.isDeviceAdminGranted(app));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, "com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver"));
        assertTrue(PermissionUtil.isDeviceAdminGranted(app));
    }

    @Test
    public void doNotDisturbAccess() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        assertFalse(PermissionUtil.hasNotificationPolicyAccess(app));
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertTrue(PermissionUtil.hasNotificationPolicyAccess(app));
    }
}
