/*
 * Offers static helpers for package lookups, calendar-day comparison, and checks of whether the
 * permissions and the network and device state this feature needs are in place. Each method stands
 * alone and reads system state on demand; only the two formatters are shared static state. Package
 * lookups never throw: a failed lookup falls back to the package name or to "0".
 */
package com.pelsavio.billingsecurity.launcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.billingsecurity.device.DeviceStatusChecker;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.util.PermissionUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * Abbreviated month, a dot, two-digit day, a comma, then four-digit year; the English locale
     * keeps month names the same whatever the device language is.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM.dd,yyyy", Locale.ENGLISH);
    /**
     * Twelve-hour clock with an AM/PM marker, also fixed to English.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    /**
     * Shifts the UTC instant by the zone offset in force at that instant and divides by the
     * milliseconds in a day, giving a local day index; in UTC+2, 22:30 UTC already counts as the
     * next local day.
     */
    private static long dayNumber(long timestamp) {
        long tz = TimeZone.getDefault().getOffset(timestamp);
        return ((timestamp + tz) / 86400000L);
    }




    public static String getDeviceInfo(Context context) {
        return PackageUtils.getDeviceInfo(context);
    }

    /**
     * Returns the label the package manager loads for the app, or the package name itself when the
     * label is empty or the lookup throws.
     */
    public static String getAppLabel(Context context, String pkgName) {
        String appName;
        try {
            PackageManager pm = context.getPackageManager();
            appName = pm.getApplicationInfo(pkgName, 0).loadLabel(pm).toString();
            if (!TextUtils.isEmpty(appName))
                return appName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // fall back to the package name
        return pkgName;
    }

    /**
     * Two instants a full day or more apart can never share a day, so only a gap under 86400000 ms
     * on either side goes on to the day-index comparison.
     */
    public static boolean isSameDay(long time1, long time2) {
        long diff = time1 - time2;
        if (diff < 86400000L && diff > -86400000L) {
            // close enough,
            return dayNumber(time1) == dayNumber(time2);
        }
        return false;
    }

    /**
     * A package that is not installed yields "0" rather than an exception.
     */
    public static String getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Utility", "getVersionCode Name not found", e);
        }
        return String.valueOf(versionCode);
    }

    public static boolean isServiceAvailable(Context context) {
        // Because && binds tighter than ||, devices below O need only the first three grants,
        // while O and above also need fine location granted and a location provider turned on.
        return PermissionUtil.isUsageAccessGranted(context)
                && PermissionUtil.canDrawOverlays(context)
                && PermissionUtil.isAccessibilityEnabled()
                // we only need access fine location for Android O and above
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && GpsLocationHelper.isAnyLocationEnabled());
    }

    public static boolean isNetworkSecure(Context context) {
        // Both checks are run before combining, so the device check runs even when the Wi-Fi is
        // not trusted.
        boolean isTrustedWifi = WifiSecurityState.isTrustedWifi(context);
        boolean isDeviceSecure = DeviceStatusChecker.isDeviceSecure();
        return isTrustedWifi && isDeviceSecure;
    }
}
