/*
 * Static helpers used by the app report screens. They check whether protection features are on and
 * whether the needed permissions are held, and they open AllowPermissionsActivity with an
 * "is_source" extra naming the feature that asked. Above Android N the report also requires the
 * extra permission set, not just the base set. The location checks count as granted below Android
 * M and otherwise need fine or coarse location permission plus an enabled location provider.
 */
package com.pelsavio.appreport;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.HashSet;
import java.util.List;

public class PermissionHelper {
    public static boolean isAntimalwareEnabled() {
        return ScanSettings.getInstance().getBoolean(ScanSettings.rtScan).booleanValue();
    }

    public static void enableAntimalwareFeature() {
        ScanSettings.getInstance().setBoolean(ScanSettings.rtScan, Boolean.valueOf(true));
    }

    /**
     * All three must hold: the base permissions, the extra permissions on versions above N, and
     * the pre-install switch stored in AppPrefs.
     */
    public static boolean isReportPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            if (!PermissionUtil.areBasePermissionsGranted() || !PermissionUtil.areExtraPermissionsGranted(context)) {
                return false;
            }
        } else {
            if (!PermissionUtil.areBasePermissionsGranted()) {
                return false;
            }
        }

        if (!AppPrefs.getPreInstallSwitchStatus()) {
            return false;
        }

        return true;
    }

    /**
     * The pre-install switch is stored as true on every path, even when permissions are still
     * missing and the activity is opened. No FLAG_ACTIVITY_NEW_TASK is added here, unlike
     * launchPayGuardPermissions, so the context must be one that can start an activity without it,
     * such as an Activity.
     */
    public static void launchPreInstallPermissions(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            AppPrefs.setPreInstallSwitchStatus(true);

            if (!PermissionUtil.areBasePermissionsGranted() || !PermissionUtil.areExtraPermissionsGranted(context)) {
                intent = new Intent(context, AllowPermissionsActivity.class);
                intent.putExtra("is_source", "from_pre_install");
                context.startActivity(intent);
                return;
            }
        } else {
            AppPrefs.setPreInstallSwitchStatus(true);
            if (!PermissionUtil.areBasePermissionsGranted()) {
                intent = new Intent(context, AllowPermissionsActivity.class);
                intent.putExtra("is_source", "from_pre_install");
                context.startActivity(intent);
                return;
            }
        }

        AppPrefs.setPreInstallSwitchStatus(true);
    }



    /**
     * Returns false as soon as any name is enabled for web protection, and true when none is,
     * including an empty names list. Either list being null gives false.
     */
    public static boolean containsAllItems(List<String> packageNames, List<String> names) {
        if (names != null && packageNames != null) {
            for (String name:names) {
                if (WtpHelper.isWtpAppEnabled(packageNames, name)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports whether some entry of newItems is absent from oldItems. If either collection is null
     * or empty the answer is false, so an empty old set never counts as having new items.
     */
    public static boolean hasNewItem(List<String> newItems, HashSet<String> oldItems) {
        if (newItems != null && !newItems.isEmpty() && oldItems != null && !oldItems.isEmpty()) {
            for (String item:newItems) {
                if (!oldItems.contains(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isWtpEnabled() {
        return WtpSettings.getInstance().isWrsStatus();
    }

    public static void launchPayGuardPermissions(Context context) {
        Intent intent = new Intent(context, AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_pay_guard");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * onlyPayUserApp stays true only when no entry of appPkgs is enabled for web protection. An
     * update is needed when the base permissions are granted and web protection is on, and either
     * appPkgs is empty or at least one of its entries is enabled.
     */
    public static boolean shouldUpdateWtpList(List<String> appPkgs, List<String> notifyAppPkgs) {
        if (appPkgs != null && notifyAppPkgs != null) {
            boolean onlyPayUserApp = true;

            for (String pay: appPkgs) {
                if (WtpHelper.isWtpAppEnabled(notifyAppPkgs, pay)) {
                   onlyPayUserApp = false;
                   break;
                }
            }

            boolean needUpdateWtpList = false;
            if (PermissionUtil.areBasePermissionsGranted() && WtpSettings.getInstance().isWrsStatus()) {
                if (appPkgs.size() == 0 || !onlyPayUserApp) {
                    needUpdateWtpList = true;
                }
            }

            return needUpdateWtpList;
        }
        return false;
    }

    public static boolean isBillingValid(Context context) {
        return AppUtils.isServiceAvailable(context);
    }

    /**
     * Below Android M this is always true. Otherwise it needs fine or coarse location permission
     * and a location provider switched on.
     */
    public static boolean hasLocationPermission(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        } else {
            return (PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) && GpsLocationHelper.isAnyLocationEnabled();
        }
    }

    /**
     * Applies the same location test as hasLocationPermission and also requires the Wi-Fi checker
     * setting to be on.
     */
    public static boolean isLocationFeatureEnabled(Context context) {
        boolean locationPermission = false;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            locationPermission = true;
        } else {
            if ((PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) && GpsLocationHelper.isAnyLocationEnabled()) {
                locationPermission = true;
            }
        }
        return locationPermission && WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus).booleanValue();
    }

    /**
     * The setting is turned on even when the permission screen is opened, so it can read as
     * enabled before the user grants location access.
     */
    public static void enableWifiChecker(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if ((!PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) && !PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) || !GpsLocationHelper.isAnyLocationEnabled()) {
                Intent intent = new Intent(context, AllowPermissionsActivity.class);
                intent.putExtra("is_source", "from_wifi_checker");
                context.startActivity(intent);
            }
        }

        WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, true);
    }
}
