/*
 * Presents WrsUsageDao through the UsageSummaryDao interface and adds two methods that take
 * milliseconds. insertUsage stores its time unchanged. addUsageFromMillis and getUsagesSince
 * divide by 1000 before touching the DAO. The range and monthly methods read rows in a CheckTime
 * range and return a map from CheckTime with "000" appended to the block count or check count.
 * getInstance hands out one shared instance.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.wrs;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageSummaryDao;

import java.util.HashMap;
import java.util.List;

public class WrsUsageRepository implements UsageSummaryDao {

  private static final String TAG = "d";

  private static WrsUsageRepository instance;

  private final Context context;

  private final WrsUsageDao dao;

  private final AppExecutors config;

  private static final Object lock = new Object();

  public WrsUsageRepository(Context context, WrsUsageDao wrsUsageDao, AppExecutors config) {
    this.context = context;
    this.dao = wrsUsageDao;
    this.config = config;
  }

  /**
   * The method is static synchronized, so the first call's arguments fix the single instance and
   * later arguments are ignored.
   */
  public static synchronized WrsUsageRepository getInstance(Context context, WrsUsageDao wrsUsageDao, AppExecutors config) {
    Log.d(TAG, "Getting the repository");
    if(instance == null) {
      synchronized(lock) {
        instance = new WrsUsageRepository(context, wrsUsageDao, config);
        Log.d(TAG, "Made new repository");
      }
    }
    return instance;
  }

  @Override
  public HashMap<String, String> getPackageSummaries() {
    // Returns null. getDailyCounts and getWeeklyCounts also return null, so callers must check.
    return null;
  }

  @Override
  public HashMap<String, Integer> getCountsByRange(long startMillis, long endMillis) {
    HashMap<String, Integer> rangeData = new HashMap<>();
    final List<WrsUsage> wrsUsageEntries = dao.getUsagesBetween(startMillis, endMillis);

    if (wrsUsageEntries != null) {
      for (WrsUsage wrsUsageEntry : wrsUsageEntries) {
        // Reports blockCount. Rows that share a CheckTime collapse to the last one read.
        rangeData.put(wrsUsageEntry.getCheckTime() + "000", wrsUsageEntry.getBlockCount());
      }
    }
    return rangeData;
  }

  @Override
  public void deleteBefore(long time) {
    dao.deleteBefore(time);
  }

  @Override
  public void insertUsage(long time, int checkCount, int blockCount, int unusedDetectCount, int unusedFixedCount,
                          String packageName) {
    // Only checkCount, blockCount, time and packageName are stored. The two other counts are not
    // read.
    WrsUsage wrsUsageUsageEntry = new WrsUsage(checkCount, blockCount, time, packageName);
    dao.insert(wrsUsageUsageEntry);
    Log.d(TAG, "insert info:" +checkCount + ";" + blockCount + ";" + packageName);
  }

  @Override
  public HashMap<String, Integer> getDailyCounts(long startMillis, long endMillis) {
    return null;
  }

  public List<WrsUsage> getUsagesSince(long time) {
    // Integer division converts milliseconds to whole seconds, so 1500999 becomes 1500. The DAO
    // then returns rows with CheckTime strictly greater than 1500.
    return dao.getUsagesSince(time / 1000);
  }

  public void addUsageFromMillis(long time, int checkCount, int blockCount, int unusedDetectCount, int unusedFixedCount,
                          String packageName) {
    // Truncates to seconds before storing. The "000" suffix in the count methods turns such a
    // value back to millisecond scale, so 1500 becomes "1500000".
    time = time / 1000;
    WrsUsage wrsUsageUsageEntry = new WrsUsage(checkCount, blockCount, time, packageName);
    dao.insert(wrsUsageUsageEntry);
    Log.d(TAG, "addItem insert info:" +checkCount + ";" + blockCount + ";" + packageName);
  }

  @Override
  public HashMap<String, Integer> getWeeklyCounts(long startMillis, long endMillis) {
    return null;
  }

  @Override
  public HashMap<String, Integer> getMonthlyCounts(long startMillis, long endMillis) {
    HashMap<String, Integer> monthlyData = new HashMap<>();
    final List<WrsUsage> wrsUsageEntries = dao.getUsagesBetween(startMillis, endMillis);

    if (wrsUsageEntries != null) {
      for (WrsUsage wrsUsageEntry : wrsUsageEntries) {
        // Reports checkCount. Each entry is also logged through WrsUsage.toString.
        monthlyData.put(wrsUsageEntry.getCheckTime() + "000", wrsUsageEntry.getCheckCount());
        Log.d(TAG, "wrsUsageEntry: " + wrsUsageEntry);
      }
    }
    return monthlyData;
  }
}
