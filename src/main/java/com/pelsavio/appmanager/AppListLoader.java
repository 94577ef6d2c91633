/*
 * Enumerates installed packages on a background thread and reports each one the user can manage as
 * a RecentAppInfo. Each entry carries the label, a scaled icon, version, flags, APK size and
 * last-used times. The last-used time merges the value stored in LastUsedDatabase with
 * UsageStatsManager data, which is queried over a fixed window at the start of each load. The
 * listener receives one onAppLoaded per listed app and a closing onAppsLoaded, also when stop()
 * ends the loop early.
 */
package com.pelsavio.appmanager;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelsavio.appmanager.info.RecentAppInfo;
import com.pelsavio.appmanager.util.CacheUtil;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

public class AppListLoader {
    private PackageManager packageManager;
    /**
     * The caller's context is held softly and used for usage stats and CacheUtil. The application
     * context from AppContextProvider serves the own-package check and icon scaling.
     */
    private SoftReference<Context> contextRef;
    private Context context;
    private Map<String, UsageStats> usageStatsMap = null;
    /**
     * Set once any listed app has a positive merged last-used time; nothing here clears it.
     */
    private boolean hasUsedApps = false;
    private volatile boolean scanning = false;
    private AppListListener listener = null;
    private int iconSize = 48;
    public static final boolean usageStatsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    private CacheUtil cacheUtil;
    private static final String tag = LogTagUtil.getTag(AppListLoader.class);

    public AppListLoader(Context context) {
        this.contextRef = new SoftReference<Context>(context);
        this.context = AppContextProvider.getContext(AppContextHolder.app);
        this.packageManager = PackageUtils.getPackageManager();
        cacheUtil = new CacheUtil(contextRef.get());
    }

    /**
     * Excludes this app itself and system apps, except system apps that have received an update. A
     * preinstalled but updated package is listed; an untouched one is not.
     */
    private boolean isListable(ApplicationInfo appInfo) {
        if (appInfo.packageName.equals(context.getPackageName()))
            return false;
        if (PackageUtils.isSystemApp(appInfo)) {
            if (PackageUtils.isUpdatedSystemApp(appInfo))
                return true;
            return false;
        }
        return true;
    }

    private long getLastUsedTime(ApplicationInfo appInfo) {
        return getCachedLastUsedTime(appInfo.packageName);
    }

    @SuppressLint("NewApi")
    private long getMergedLastUsedTime(String packageName) {
        long result = LastUsedDatabase.getInstance().getLastUsedTime(packageName);
        Logger.info(tag, packageName + " lastUsedTime in db: " + result);

        if (usageStatsMap != null) {
            UsageStats stats = usageStatsMap.get(packageName);
            if (stats != null) {
                Logger.info(tag, packageName + " lastUsedTime in sys: " + stats.getLastTimeUsed());
                result = Math.max(result, stats.getLastTimeUsed());
            }
        }
        return result;
    }

    /**
     * Any failure reading the cache is treated as never used and returns 0.
     */
    public long getCachedLastUsedTime(String packageName) {
        try{
            return cacheUtil.getLastUsedTime(packageName);
        }catch(Exception e){
        }
        return 0;
    }

    public RecentAppInfo createAppInfo(PackageInfo pkgInfo) {
        if (pkgInfo == null || pkgInfo.applicationInfo == null)
            return null;
        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        if (!isListable(appInfo))
            return null;
        RecentAppInfo info = new RecentAppInfo();
        info.setPkgName(appInfo.packageName);
        info.setAppName(appInfo.loadLabel(this.packageManager).toString());
        info.setIcon(
                ViewUtil.getScaledIcon(context, appInfo.loadIcon(packageManager), iconSize));
        info.setVersionName(pkgInfo.versionName);
        info.setVersionCode(pkgInfo.versionCode);
        info.setFlags(appInfo.flags);
        // Size comes from the APK file at sourceDir. File.length gives 0 for a missing file, and a
        // null sourceDir also gives 0.
        info.setDataSize(appInfo.sourceDir != null ? new java.io.File(appInfo.sourceDir).length() : 0);
        info.setSystem(PackageUtils.isSystemPackage(pkgInfo));
        // Both the cached and the merged times are stored; only the merged one decides
        // hasUsedApps.
        info.setCachedLastUsedTime(getLastUsedTime(appInfo));
        long lastUsedTime = getMergedLastUsedTime(appInfo.packageName);
        info.setLastUsedTime(lastUsedTime);
        if (lastUsedTime > 0)
            this.hasUsedApps = true;
        Logger.info(tag, info.toString());
        return info;
    }

    @SuppressLint("NewApi")
    public Map<String, UsageStats> queryUsageStats(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            long endTime = System.currentTimeMillis();
            // look back about 17 days
            long beginTime = endTime - 1471228928L;
            // returns stats over range, aggregated
            usageStatsMap = mUsageStatsManager.queryAndAggregateUsageStats(beginTime, endTime);
            return usageStatsMap;
        } else
            return null;
    }

    public void loadApps() {
        this.scanning = true;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stats are refreshed before packages are walked, so createAppInfo merges against
                // this load's data.
                usageStatsMap = queryUsageStats(contextRef.get());
                List<PackageInfo> pkgs = PackageUtils.getInstalledPackages(true,
                        PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                if (pkgs != null && pkgs.size() > 0) {
                    for (PackageInfo pkgInfo : pkgs) {
                        // Checked before each package, so stop() takes effect between entries and
                        // still ends with onAppsLoaded.
                        if (!scanning) {
                            if (listener != null)
                                listener.onAppsLoaded();
                            return;
                        }
                        RecentAppInfo appInfo = createAppInfo(pkgInfo);
                        if (appInfo != null && listener != null) {
                            listener.onAppLoaded(appInfo);
                        }
                    }
                }
                if (listener != null)
                    listener.onAppsLoaded();
            }
        });
        th.start();
    }

    public void setListener(AppListListener listener) {
        this.listener = listener;
    }

    public void stop() {
        this.scanning = false;
    }

    /**
     * Always false before Lollipop; afterwards true until a query has returned a non-empty map.
     */
    public boolean isUsageStatsEmpty() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        return usageStatsMap == null || usageStatsMap.isEmpty();
    }

    public boolean hasUsedApps() {
        return this.hasUsedApps;
    }

    public static interface AppListListener {
        void onAppLoaded(RecentAppInfo info);

        void onAppsLoaded();
    }
}
