/*
 * Static helpers for the lost-device-protection feature: finding the package of the foreground
 * app, combining feature-gate, login, license, push-registration and preference checks into yes/no
 * answers, turning Wi-Fi on, and checking whether this app's device admin is active. Every method
 * except getForegroundPackageName's ActivityManager lookup reaches the application context and the
 * NetworkJobManager through getContext and getJobManager. Those two fill static fields lazily and
 * then reuse them. isPremiumLdpActive builds on isLdpServiceActive, and isLdpUsable gives the same
 * answer as canUseLdpPremium.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.location;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.featurelocker.FeatureUnsupportException;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.UsageStatsHelper;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AntitheftHelper {

	/**
	 * Filled on the first getContext call that gets a non-null context, then reused by every
	 * helper.
	 */
	private static Context appContext;
	/**
	 * Filled by getJobManager and never reset.
	 */
	private static NetworkJobManager jobManager;
	
    public AntitheftHelper() {

    }

    /**
     * Gets the package name of application currently in foreground
     * @param context The application context
     * @return The package name or null if one is not found
     */
    public static String getForegroundPackageName(Context context) {
        // Getting the top apps with the ActivityManager
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Stays null unless a branch finds a package, so null is the "not found" result on every
        // API level.
        String topPackageName = null;

        // API 22 and up reads usage stats, API 20–21 scans running processes, and older releases
        // ask for the top running task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = getContext().getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getContext().getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow returns a mode instead of throwing; any mode other than
                // MODE_ALLOWED means usage access is not granted, so the result stays null.
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    Logger.info("LdpUtils", "need USAGE_ACCESS");
                } else {
                    List<UsageStats> mStats = UsageStatsHelper.queryRecentUsageStats(getContext());
                    if (mStats != null) {
                        // Keyed by last-used time so lastKey is the most recent app; e.g. times
                        // 100, 250, 180 give 250. Equal times overwrite each other, and the later
                        // entry in list order wins.
                        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                        for (UsageStats usageStats : mStats) {
                            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }

                        if (!mySortedMap.isEmpty()) {
                            topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while checking permission or reading stats is printed and leaves the
                // result null.
                ex.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Grab the running app processes and pick the foreground one.
            List<ActivityManager.RunningAppProcessInfo> appList = null;
            try {
                appList = activityManager.getRunningAppProcesses();
            } catch (Exception ex) {
                return null;
            }
            if (appList == null) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appList) {
                if (runningAppProcessInfo == null) {
                    continue;
                }
                // The first non-null process with foreground importance wins, and its process name
                // is returned as the result.
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return runningAppProcessInfo.processName;
                }
            }
        } else {
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            // getRunningTasks(1) asks for at most one task, the top one; an empty list leaves the
            // result null.
            for (ActivityManager.RunningTaskInfo runningTaskInfo : taskInfo) {
                topPackageName = runningTaskInfo.topActivity.getPackageName();
            }
        }
        return topPackageName;
    }
	
	public static boolean isLostDeviceProtectionEnabled() {
		return FeatureGate.isEnabled(getContext(), FeatureGate.FeatureType.LOST_DEVICE_PROTECTION);
	}
	
	public static boolean isLostDeviceProtectionActivated() {
		return FeatureGate.isAvailable(getContext(), FeatureGate.FeatureType.LOST_DEVICE_PROTECTION);
	}
	
	/**
	 * Checks run in order and the first failure returns false: job manager present, feature
	 * enabled, logged in, LicenseFacade.isLicenseValid reporting false, no pending GCM
	 * registration, and the locate preference on.
	 */
	public static boolean isLdpServiceActive() {
		NetworkJobManager jobManager = getJobManager();
        if (jobManager == null) {
            return false;
        }

        if (!isLostDeviceProtectionEnabled()) {
            return false;
        }
        if (!jobManager.isLogin()) {
            return false;
        }
       
        if(LicenseFacade.isLicenseValid(getContext())) {
        	return false;
        }
        
        if (jobManager.isNeedToRegisterGCM()) {
            return false;
        }
        
        
        // Binds AppPrefs to the context before the locate preference is read.
        AppPrefs.init(getContext());
        if (!AppPrefs.getLocate()) {
            return false;
        }
        return true;
	}
	
	public static boolean isPremiumLdpActive() {
		// The premium-service flag is checked first; the full service check runs only when it is
		// set.
		if (!getJobManager().isHaveLDPPremiumService() || !isLdpServiceActive()) {
            return false;
        }
        return true;
	}
	
	/**
	 * Same license and login conditions as isLdpServiceActive plus the premium flag. It does not
	 * check GCM registration or the locate preference.
	 */
	public static boolean canUseLdpPremium() {
		if (!isLostDeviceProtectionEnabled()) {
            return false;
        }
        if (!getJobManager().isHaveLDPPremiumService()) {
            return false;
        }
        if (!getJobManager().isLogin()) {
            return false;
        }
       
        if(LicenseFacade.isLicenseValid(getContext())) {
        	return false;
        }
        
        return true;
	}
	
    public static boolean isLdpUsable() {
        if (!canUseLdpPremium()) {
            return false;
        }
        return true;
    }

	/**
	 * Enable's the device's Wi-Fi if it is not enabled
	 */
	public static void enableWifi() {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        // setWifiEnabled is called only when Wi-Fi is off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        return;
	}
	/**
	 * Checks if Device is registered to the DeviceAdminService
	 * @return true if device is Registered to the DeviceAdminService and false otherwise.
	 */
	public static boolean isDeviceAdminActive() throws FeatureUnsupportException
	{
		// API 7 throws FeatureUnsupportException, later releases ask DevicePolicyManager about
		// TMMSDeviceAdminReceiver, and anything older returns false.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
            throw new FeatureUnsupportException();
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Context context = AntitheftHelper.getContext();
            ComponentName who = new ComponentName(context, TMMSDeviceAdminReceiver.class);
            DevicePolicyManager localDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return localDevicePolicyManager.isAdminActive(who);
        }
        return false;
	}
	
	/**
	 * If the provider returns null, nothing is cached and the lookup is tried again on the next
	 * call.
	 */
	private static Context getContext() {
		
		if (appContext == null)
		{
			appContext = AppContextProvider.getContext(AppContextHolder.appContext);
		}
		return appContext;
	}
	
	private static NetworkJobManager getJobManager() {
		if (jobManager == null) {
			jobManager = NetworkJobManager.getInstance(getContext());
		}
		return jobManager;
	}
}
