/*
 * Reports the on/off state and level of each protection feature, plus license, subscription and ID
 * attributes, as events through FirebaseEventTracker. reportFeatureStates reads settings,
 * permissions and account state. It turns booleans into enable or disable and numeric levels into
 * text labels, then logs each name and value pair. AppPrefs is initialized first because several
 * values are read from it.
 */
package com.pelsavio.tmmssuite.tracker;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookLoginFragment;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

public class TrackingAttributeReporter {
	public static void reportFeatureStates(Context ctx){
		Context context = ctx.getApplicationContext();
		AppPrefs.init(context);
		
		reportFlag(context, "FER_SecurityScan_RTS", ScanSettings.getInstance().get(ScanSettings.rtScan));
		reportAttribute(context, "FER_SecurityScan_PS", getLevelLabel(AppPrefs.getScanProtectLevel()));
		// Accessibility is needed on every Android version, usage-stats permission only above
		// Android N, and the pre-install switch must be on.
		reportFlag(context, "FER_SecurityScan_PIS", (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N || PermissionUtil.isAccessibilityServiceEnabled() && PermissionUtil.hasUsageStatsPermission(context)) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.N || PermissionUtil.isAccessibilityServiceEnabled()) && AppPrefs.getPreInstallSwitchStatus());

		BatteryModel batteryModel = BatteryModel.getInstance(context);
		reportFlag(context, "FER_SystemTuner_JAP", batteryModel.getController().isWorking());
		reportFlag(context, "FER_SystemTuner_SPS", batteryModel.getOptimizerConfig().isEnabled());

		// Safe surfing counts as on only with both WRS status and accessibility; the VPN flag
		// depends on it.
		boolean safeSurfingOn = WtpSettings.getInstance().isWrsStatus() && PermissionUtil.isAccessibilityServiceEnabled();
		reportFlag(context, "FER_SafeSurfing", safeSurfingOn);
		reportAttribute(context, "FER_SafeSurfing_PS", getInvertedLevelLabel(WtpSettings.getInstance().get(WtpSettings.wrsLevel)));
		reportFlag(context, "FER_SafeSurfing_VPN", safeSurfingOn && WtpSettings.getInstance().isVpnStatus());
		// Below Android O the location permission is not required for the WiFi checker flag.
		reportFlag(context, "FER_SafeSurfing_WiFiC", (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) && WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus));

		reportFlag(context, "FER_ParentalControl_AP", PermissionUtil.canDrawOverlays(ctx) && (PermissionUtil.hasUsageStatsPermission(ctx)|| ViewUtil.isUsageStatsExempt()) && AppPrefs.getAppLockSwitchEnableState());
		reportFlag(context, "FER_ParentalControl_WF", NetworkJobManager.getInstance(context).isLogin() && WtpSettings.getInstance().get(WtpSettings.pcStatus) && PermissionUtil.isAccessibilityServiceEnabled());
		reportAttribute(context, "FER_ParentalControl_WFP", getParentalModeLabel(WtpSettings.getInstance().get(WtpSettings.pcLevel)));

		// Find-my needs location permission, a signed-in account and the locate pref; uninstall
		// protection also requires it.
		boolean findMyOn = PermissionUtil.hasLocationPermission(ctx)
				&& NetworkJobManager.getInstance(ctx).isLogin()
				&& AppPrefs.getLocate();

		reportFlag(context, "FER_LDP_FindMyAndroid", findMyOn);
		reportFlag(context, "FER_LDP_UninstallProtect", PermissionUtil.hasUsageStatsPermission(ctx) && PermissionUtil.canDrawOverlays(ctx) && DeviceAdminUtil.isAdminActive(ctx)
				&& findMyOn
				&& AppPrefs.getUpFeatureEnabled());
		reportFlag(context, "FER_LDP_SecretSnap",
				PermissionUtil.hasPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        && PermissionUtil.hasPermission(ctx, Manifest.permission.CAMERA)
				&& DeviceAdminUtil.isAdminActive(ctx)
		        && NetworkJobManager.getInstance(ctx).isLogin()
		        && AppPrefs.getSnoopCameraSwitchStatus());
		
		reportFlag(context, "FER_SNS_Facebook", FacebookLoginFragment.isFbUserLoginIn());

		reportFlag(context, "FER_SET_OngoingNotif", AppPrefs.getShowTball());

        NetworkJobManager networkJobManager = NetworkJobManager.getInstance(ctx.getApplicationContext());
		reportAttribute(context, "LicenseType", networkJobManager.getLicenseType());
		// Sent only when there is a subscription: its name followed by _valid when auto-renew is
		// on, or _cancelled otherwise.
		if (networkJobManager.getSubscription() != NetworkJobManager.SubscriptionType.NONE) {
            String validity = networkJobManager.isAutoRenew()? "_valid": "_cancelled";
		    String subsStatus = networkJobManager.getSubscription().toString() + validity;
            reportAttribute(context, "SubscriptionStatus", subsStatus);
        }

        reportAttribute(context, "PID", networkJobManager.pid());
		reportAttribute(context, "VID", ServiceConfig.getVID(ctx));

		// The consumer account id is sent only when the help-improve pref is on.
		if (AppPrefs.getHelpImproveTmms()) {
			reportAttribute(context, "ConsumerId", PreferenceHelper.getInstance(ctx).consumerAccountId());
		}
	}
	
	private static void reportAttribute(Context context, String attribute, String value) {
	    FirebaseEventTracker.getInstance(context).logEvent(attribute, value);
	}
	
	private static void reportFlag(Context context, String attribute, boolean enabled) {
	    FirebaseEventTracker.getInstance(context).logEvent(attribute, toEnableLabel(enabled));
	}

	private static String toEnableLabel(boolean enabled){
		return enabled?"enable":"disable";
	}
	
	private static String getLevelLabel(int level) {
		return toLevelLabel(level);
	}

	private static String getInvertedLevelLabel(int level){
		// Subtracts the level from 3 before labelling: 1 gives med, 2 gives high, and 0 or 3 give
		// low.
		return toLevelLabel(3-level);
	}
	
	/**
	 * 1 is high, 2 is med, and every other value, including 0 and negatives, is low.
	 */
	private static String toLevelLabel(int level) {
		if(level == 1)
			return "high";
		else if(level == 2)
			return "med";
		else
			return "low";
	}

	/**
	 * 2 is child, 1 is pre-teen, and every other value is teen.
	 */
	private static String getParentalModeLabel(int level) {
		if(level == 2)
			return "child";
		else if(level == 1)
			return "pre-teen";
		else
			return "teen";
	}
}
