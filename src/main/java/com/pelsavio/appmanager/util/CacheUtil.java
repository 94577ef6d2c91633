package com.pelsavio.appmanager.util;

import android.annotation.SuppressLint;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;

import java.util.Map;

/**
 * Per-package figures the system keeps: last use over the past year (usage access) and cache size
 * (storage stats, Android O and later).
 */
public class CacheUtil {
    private final Context context;
    private Map<String, UsageStats> usage;

    public CacheUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Last time the package was used, 0 when unknown. */
    @SuppressLint("NewApi")
    public long getLastUsedTime(String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }
        if (usage == null) {
            long now = System.currentTimeMillis();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            usage = usm.queryAndAggregateUsageStats(now - 365L * 24 * 60 * 60 * 1000, now);
        }
        UsageStats stats = usage.get(packageName);
        return stats != null ? stats.getLastTimeUsed() : 0;
    }

    @SuppressLint("NewApi")
    public long getCacheSize(String packageName) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 0;
        }
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
        StorageStatsManager ssm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        return ssm.queryStatsForPackage(info.storageUuid, packageName, Process.myUserHandle()).getCacheBytes();
    }
}
