package com.pelsavio.tmmssuite.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import java.util.List;

/**
 * Checks of what the user has allowed the app, and the settings screens that grant it. Several
 * names stand for one check: each alias calls the one body of its group.
 */
public class PermissionUtil {

	private static Context appContext() {
		return AppContextProvider.getContext(AppContextHolder.context);
	}

	// ---- runtime permissions ----

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isPermissionGranted(Context context, String permission) { return hasPermission(context, permission); }

	public static boolean hasLocationPermission(Context context) {
		return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	// Lost device protection locates the device and takes the snapshot.
	public static boolean hasAppPermissions(Context context) {
		return hasLocationPermission(context) && hasPermission(context, Manifest.permission.CAMERA);
	}

	public static boolean isPhonePermissionReady() {
		return hasPermission(appContext(), Manifest.permission.READ_PHONE_STATE);
	}

	public static boolean isPhoneAccessGranted(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || hasPermission(context, Manifest.permission.ANSWER_PHONE_CALLS);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	// ---- drawing over other apps ----

	public static boolean canDrawOverlays(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	public static boolean hasOverlayPermission(Context context) { return canDrawOverlays(context); }

	public static boolean isAlertWindowGranted(Context context) { return canDrawOverlays(context); }

	public static boolean isOverlayAllowed(Context context) { return canDrawOverlays(context); }

	public static boolean hasDisplayPermission(Context context) { return canDrawOverlays(context); }

	public static boolean hasPermission(Context context) { return canDrawOverlays(context); }

	public static boolean hasGpBlockerAccessAboveNougat(Context context) { return canDrawOverlays(context); }

	public static boolean areExtraPermissionsGranted(Context context) { return canDrawOverlays(context); }

	public static boolean hasLegacyPermissions(Context context) { return canDrawOverlays(context); }

	// ---- usage access ----

	@SuppressWarnings("deprecation")
	public static boolean hasUsageAccess(Context context) {
		AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
				context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	public static boolean hasUsageStatsPermission(Context context) { return hasUsageAccess(context); }

	public static boolean isUsageAccessGranted(Context context) { return hasUsageAccess(context); }

	public static boolean isUsageStatsGranted(Context context) { return hasUsageAccess(context); }

	public static boolean isAppAccessGranted(Context context) { return hasUsageAccess(context); }

	public static boolean hasAccessPermission(Context context) { return hasUsageAccess(context); }

	public static boolean hasRequiredPermissions(Context context) { return hasUsageAccess(context); }

	public static boolean hasAppLockPermission(Context context) { return hasUsageAccess(context); }

	public static boolean hasForceStopPermission(Context context) { return hasUsageAccess(context); }

	public static boolean hasBasicPermissions(Context context) { return hasUsageAccess(context); }

	// ---- the app's accessibility service ----

	public static boolean isAccessibilityEnabled(Context context) {
		ContentResolver cr = context.getContentResolver();
		if (Settings.Secure.getInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
			return false;
		}
		String services = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (services == null) {
			return false;
		}
		for (String service : services.split(":")) {
			if (service.startsWith(context.getPackageName() + "/")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAccessibilityEnabled() { return isAccessibilityEnabled(appContext()); }

	public static boolean isAccessibilityServiceEnabled() { return isAccessibilityEnabled(); }

	public static boolean hasAllPermissions() { return isAccessibilityEnabled(); }

	public static boolean hasRequiredPermission() { return isAccessibilityEnabled(); }

	public static boolean hasRequiredPermissions() { return isAccessibilityEnabled(); }

	public static boolean hasServicePermission() { return isAccessibilityEnabled(); }

	public static boolean isPermissionGranted() { return isAccessibilityEnabled(); }

	public static boolean isPermissionGranted(Context context) { return isAccessibilityEnabled(context); }

	public static boolean hasGpBlockerAccess() { return isAccessibilityEnabled(); }

	public static boolean areBasePermissionsGranted() { return isAccessibilityEnabled(); }

	public static boolean hasProtectionPermission(Context context) { return isAccessibilityEnabled(context); }

	// ---- device admin ----

	public static boolean isDeviceAdminGranted(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
		if (admins != null) {
			for (ComponentName admin : admins) {
				if (admin.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasDeviceAdmin() { return isDeviceAdminGranted(appContext()); }

	public static boolean hasLockPermission() { return hasDeviceAdmin(); }

	public static boolean isLockAllowed(Context context) { return isDeviceAdminGranted(context); }

	// ---- notifications and sync ----

	public static boolean hasNotificationAccess(Context context) {
		return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
	}

	public static boolean hasNotificationPolicyAccess(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return nm != null && nm.isNotificationPolicyAccessGranted();
	}

	public static boolean isBackgroundSyncEnabled(Context context) {
		return ContentResolver.getMasterSyncAutomatically();
	}

	public static boolean isSupportedDevice() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	// ---- settings screens ----

	private static void open(Context context, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void openAccessibilitySettings(Context context) {
		open(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
	}

	public static void openUsageAccessSettings(Context context) {
		open(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
	}

	public static void openNotificationAccessSettings(Context context) {
		open(context, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
	}

	public static void openAppInfo(Context context) {
		open(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null)));
	}

	/** The runtime permissions (phone, storage, location) are granted on the app details screen. */
	public static void openPermissionSettings(Context context) {
		openAppInfo(context);
	}
}
