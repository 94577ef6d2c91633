package com.pelsavio.tmmssuite.uninstallprotection;

import android.content.Context;

import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;

/**
 * State of the uninstall protection set-up, shared by the screens that turn it on and off.
 * Step status: 0 idle, 1 back from login, 2 permission tutorial shown, 3 device admin requested,
 * 4 turned on, 5 turned off. Display status: 0 off, 1 on but a permission is missing, 2 on,
 * 3 on but device admin is no longer active.
 */
public class UninstallGuard {
    private static int status = 0;

    public static int getStatus() {
        return status;
    }

    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    /** On means the user turned the feature on and this app is still a device admin. */
    public static boolean isProtectionEnabled(Context context) {
        AppPrefs.init(context);
        return AppPrefs.getUpFeatureEnabled() && DeviceAdminUtil.isAdminActive(context);
    }

    /** With ignorePermissions set, missing overlay or usage access permission is not shown. */
    public static int getDisplayStatus(Context context, boolean ignorePermissions) {
        AppPrefs.init(context);
        if (!AppPrefs.getUpFeatureEnabled()) {
            return 0;
        }
        if (!DeviceAdminUtil.isAdminActive(context)) {
            return 3;
        }
        if (!ignorePermissions && !(PermissionUtil.canDrawOverlays(context) && PermissionUtil.hasUsageAccess(context))) {
            return 1;
        }
        return 2;
    }
}
