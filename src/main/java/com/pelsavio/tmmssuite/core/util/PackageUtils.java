package com.pelsavio.tmmssuite.core.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Queries on installed packages, through the application's PackageManager. Lists of package names
 * are new mutable lists; "includeSystem" false leaves out system apps.
 */
public class PackageUtils {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private static String pendingInstall;

    private static Context context() {
        return AppContextProvider.getContext(AppContextHolder.context);
    }

    public static PackageManager getPackageManager() {
        return context().getPackageManager();
    }

    public static List<PackageInfo> getInstalledPackages() {
        return getInstalledPackages(true, 0);
    }

    public static List<PackageInfo> getInstalledPackages(boolean includeSystem, int flags) {
        List<PackageInfo> result = new ArrayList<PackageInfo>();
        for (PackageInfo pi : getPackageManager().getInstalledPackages(flags)) {
            if (includeSystem || pi.applicationInfo == null || !isSystemApp(pi.applicationInfo)) {
                result.add(pi);
            }
        }
        return result;
    }

    public static List<String> getInstalledPackageNames(Context context, boolean includeSystem) {
        List<String> names = new ArrayList<String>();
        for (PackageInfo pi : getInstalledPackages(includeSystem, 0)) {
            names.add(pi.packageName);
        }
        return names;
    }

    public static List<String> getInstalledPackageNames(boolean includeSystem) {
        return getInstalledPackageNames(context(), includeSystem);
    }

    public static List<String> getInstalledPackages(Context context, boolean includeSystem) {
        return getInstalledPackageNames(context, includeSystem);
    }

    public static List<String> getInstalledPackages(boolean includeSystem) {
        return getInstalledPackageNames(context(), includeSystem);
    }

    public static List<String> getPackageNames(Context context, boolean includeSystem) {
        return getInstalledPackageNames(context, includeSystem);
    }

    /** Installed packages other than the context's own, which the caller adds itself. */
    public static List<String> listPackages(Context context, boolean includeSystem) {
        List<String> names = getInstalledPackageNames(context, includeSystem);
        names.remove(context.getPackageName());
        return names;
    }

    public static List<String> listPackages(boolean includeSystem) {
        return getInstalledPackageNames(context(), includeSystem);
    }

    public static List<String> getSystemPackages(Context context) {
        List<String> names = new ArrayList<String>();
        for (PackageInfo pi : getInstalledPackages(true, 0)) {
            if (pi.applicationInfo != null && isSystemApp(pi.applicationInfo)) {
                names.add(pi.packageName);
            }
        }
        return names;
    }

    /** Installed apps that request network access. */
    public static List<String> getSupportedPackages(Context context, boolean includeSystem) {
        List<String> names = new ArrayList<String>();
        for (PackageInfo pi : getInstalledPackages(includeSystem, PackageManager.GET_PERMISSIONS)) {
            if (requestsInternet(pi)) {
                names.add(pi.packageName);
            }
        }
        return names;
    }

    private static boolean requestsInternet(PackageInfo pi) {
        if (pi.requestedPermissions != null) {
            for (String p : pi.requestedPermissions) {
                if (Manifest.permission.INTERNET.equals(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Apps that open web links. */
    public static List<String> getBrowserPackages(boolean includeSystem) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return handlers(intent, includeSystem, false);
    }

    /** Apps that receive shared text. */
    public static List<String> getSharingPackages(boolean includeSystem, boolean excludeSelf) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        return handlers(intent, includeSystem, excludeSelf);
    }

    private static List<String> handlers(Intent intent, boolean includeSystem, boolean excludeSelf) {
        Set<String> names = new LinkedHashSet<String>();
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(intent, 0)) {
            ApplicationInfo ai = ri.activityInfo.applicationInfo;
            if ((includeSystem || !isSystemApp(ai))
                    && !(excludeSelf && ai.packageName.equals(context().getPackageName()))) {
                names.add(ai.packageName);
            }
        }
        return new ArrayList<String>(names);
    }

    public static String getLauncherPackage(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return ri == null || ri.activityInfo == null ? null : ri.activityInfo.packageName;
    }

    public static PackageInfo getPackageInfo(String pkg) {
        try {
            return getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInstalled(Context context, String pkg) {
        return getPackageInfo(pkg) != null;
    }

    public static PackageInfo getPackageArchiveInfo(String path) {
        PackageInfo pi = getPackageManager().getPackageArchiveInfo(path, 0);
        if (pi != null && pi.applicationInfo != null) {
            pi.applicationInfo.sourceDir = path;
            pi.applicationInfo.publicSourceDir = path;
        }
        return pi;
    }

    /** The app's label, or the package name when it is not installed. */
    public static String getAppName(String pkg) {
        PackageManager pm = getPackageManager();
        try {
            return pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    public static String getAppLabel(String pkg) {
        return getAppName(pkg);
    }

    /** The app's icon, or null when it is not installed. */
    public static Drawable getAppIcon(String pkg) {
        try {
            return getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Drawable getIcon(String pkg) {
        return getAppIcon(pkg);
    }

    public static int getUid(String pkg) {
        try {
            return getPackageManager().getApplicationInfo(pkg, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The first package running under the uid, else the system's name for it. */
    public static String getUidName(int uid) {
        PackageManager pm = getPackageManager();
        String[] pkgs = pm.getPackagesForUid(uid);
        return pkgs != null && pkgs.length > 0 ? pkgs[0] : pm.getNameForUid(uid);
    }

    /** Another package's resources, or null when it is not installed. */
    public static Resources getPackageResources(String pkg) {
        try {
            return getPackageManager().getResourcesForApplication(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Resources getResources(String pkg) {
        return getPackageResources(pkg);
    }

    /** The string resource of that name in the package's resources, or null. */
    public static String getLocalizedString(String pkg, Resources res, String name) {
        if (res == null) {
            return null;
        }
        int id = res.getIdentifier(name, "string", pkg);
        return id == 0 ? null : res.getString(id);
    }

    public static String getPackageString(String pkg, Resources res, String name) {
        return getLocalizedString(pkg, res, name);
    }

    public static String getResourceString(String pkg, Resources res, String name) {
        return getLocalizedString(pkg, res, name);
    }

    public static boolean isSystemApp(ApplicationInfo ai) {
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isUpdatedSystemApp(ApplicationInfo ai) {
        return (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    public static boolean isSystemPackage(PackageInfo pi) {
        return pi.applicationInfo != null && isSystemApp(pi.applicationInfo);
    }

    /** Came with the device (a system app, updated or not). */
    public static boolean isPreInstalled(ApplicationInfo ai) {
        return isSystemApp(ai);
    }

    /** A system app the user has updated, so it is watched like a user app. */
    public static boolean isMonitoredApp(ApplicationInfo ai) {
        return isUpdatedSystemApp(ai);
    }

    /** An installed package that may use the network. */
    public static boolean isMonitoredPackage(Context context, String pkg) {
        try {
            return requestsInternet(context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** This app and the home screen app are never stopped. */
    public static boolean isExcluded(Context context, String pkg) {
        return pkg.equals(context.getPackageName()) || pkg.equals(getLauncherPackage(context));
    }

    /** Installed, running (not stopped), not persistent and not excluded. */
    public static boolean canForceStop(Context context, String pkg) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
            return (ai.flags & (ApplicationInfo.FLAG_STOPPED | ApplicationInfo.FLAG_PERSISTENT)) == 0
                    && !isExcluded(context, pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static long getInstallTime(PackageInfo pi) {
        return pi.firstInstallTime;
    }

    public static long getApkSize(ApplicationInfo ai) {
        return ai.sourceDir == null ? 0 : new File(ai.sourceDir).length();
    }

    /** The package of the home screen (the default launcher), or null when none resolves: its callers skip it. */
    public static String getDeviceInfo(Context context) {
        ResolveInfo home = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        return home == null || home.activityInfo == null ? null : home.activityInfo.packageName;
    }

    /** From Android 7 a file Uri may not leave the app, so the APK goes out through the app's file provider. */
    public static Intent getInstallIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), APK_TYPE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** A package installer is there to take APKs. */
    public static boolean isEnabled() {
        return getPackageManager().resolveActivity(getInstallIntent(context(), "/x.apk"), 0) != null;
    }

    /** Hands the APK to the system installer; it stays pending while no installer took it. */
    public static void installPackage(Context context, String path, boolean newTask) {
        pendingInstall = path;
        Intent intent = getInstallIntent(context, path);
        if (!newTask) {
            intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            pendingInstall = null;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean hasPendingInstall() {
        return pendingInstall != null;
    }

    public static void clearPendingInstall() {
        pendingInstall = null;
    }

    public static void showAppDetails(Context context, String pkg) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)));
    }

    public static void openAppDetails(Context context, String pkg) {
        showAppDetails(context, pkg);
    }

    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllGranted(int[] grantResults) {
        return verifyPermissions(grantResults);
    }
}
