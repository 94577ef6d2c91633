/*
 * Queries app usage statistics from UsageStatsManager for the minute just before the call.
 */
package com.pelsavio.tmmssuite.util;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class UsageStatsHelper {
    public static final String logTag = "y";

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "M-d-yyyy HH:mm:ss:SSS");

  public static List<UsageStats> queryRecentUsageStats(Context ctx) {
    UsageStatsManager usMgr = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
    // Callers must handle null when the usage stats service cannot be obtained.
    if (null == usMgr) {
        return null;
    }

    // query the last minute
    Calendar calendar = Calendar.getInstance();
    long endTime = calendar.getTimeInMillis();
    // The window runs from one minute before now up to now, for example 10:00:00 to 10:01:00, and
    // INTERVAL_BEST lets the system choose the bucket size.
    calendar.add(Calendar.MINUTE, -1);
    long startTime = calendar.getTimeInMillis();

    List<UsageStats> stats = usMgr.queryUsageStats(
            UsageStatsManager.INTERVAL_BEST, startTime, endTime);

    return stats;
  }
}
