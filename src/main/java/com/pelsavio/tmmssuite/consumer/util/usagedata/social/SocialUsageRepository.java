/*
 * Presents SocialUsageDao through the UsageSummaryDao interface. insertUsage maps its arguments
 * onto a new SocialUsage row, and deleteBefore forwards to the DAO. The weekly, monthly and range
 * methods each read the rows between two times. Each then returns a map from the row's ScanTime
 * with "000" appended to one of that row's counters. getInstance hands out one shared instance.
 * The two snapshot methods read AppPrefs instead of the database.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.social;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageSummaryDao;
import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsageRepository;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialUsageRepository implements UsageSummaryDao {

  /**
   * The tag comes from ScanUsageRepository's simple name, so this class logs under that tag.
   */
  private static final String TAG = ScanUsageRepository.class.getSimpleName();

  private static SocialUsageRepository instance;

  private final Context context;

  private final SocialUsageDao dao;

  private final AppExecutors config;

  private static final Object lock = new Object();


  public SocialUsageRepository(Context context, SocialUsageDao socialUsageDao, AppExecutors config) {
    this.context = context;
    this.dao = socialUsageDao;
    this.config = config;
  }

  /**
   * The method is static synchronized, so only one instance is ever created. The arguments of the
   * first call fix the instance, and later arguments are ignored.
   */
  public static synchronized SocialUsageRepository getInstance(Context context, SocialUsageDao scanUsageDao, AppExecutors config) {
    Log.d(TAG, "Getting the repository");
    if(instance == null) {
      synchronized(lock) {
        instance = new SocialUsageRepository(context, scanUsageDao, config);
        Log.d(TAG, "Made new repository");
      }
    }
    return instance;
  }

  @Override
  public void deleteBefore(long time) {
    dao.deleteBefore(time);
  }

  @Override
  public HashMap<String, String> getPackageSummaries() {
    // Returns null, so callers must check for null.
    return null;
  }

  @Override
  public void insertUsage(long time, int unusedPackageCount, int unusedScanCount, int unusedThreatCount, int unusedDetectCount,
                          String unusedPackage) {
    // The arguments are rearranged: the first count becomes scanCount, the second becomes
    // concerns, and the fourth becomes fixed. The third count and the package string are not
    // stored.
    SocialUsage socialUsageEntry = new SocialUsage(unusedPackageCount, unusedScanCount, unusedDetectCount, time);
    dao.insert(socialUsageEntry);
  }

  @Override
  public HashMap<String, Integer> getDailyCounts(long startMillis, long endMillis) {
    return null;
  }

  @Override
  public HashMap<String, Integer> getWeeklyCounts(long startMillis, long endMillis) {
    HashMap<String, Integer> weeklyData = new HashMap<>();
    final List<SocialUsage> socialUsageEntries = dao.getUsageBetween(startMillis, endMillis);

    if (socialUsageEntries != null) {
      for (SocialUsage socialUsageEntry : socialUsageEntries) {
        // Reports the fixed counter. Rows that share a ScanTime give the same key, so a later row
        // overwrites an earlier one.
        weeklyData.put(socialUsageEntry.getScanTime() + "000", socialUsageEntry.getFixed());
      }
    }
    return weeklyData;
  }

  @Override
  public HashMap<String, Integer> getMonthlyCounts(long startMillis, long endMillis) {
    HashMap<String, Integer> monthlyData = new HashMap<>();
    final List<SocialUsage> socialUsageEntries = dao.getUsageBetween(startMillis, endMillis);

    if (socialUsageEntries != null) {
      for (SocialUsage socialUsageEntry : socialUsageEntries) {
        // Reports scanCount under the same key scheme. For example, ScanTime 1700 with scanCount 3
        // gives the entry "1700000" → 3.
        monthlyData.put(socialUsageEntry.getScanTime() + "000", socialUsageEntry.getScanCount());
      }
    }
    return monthlyData;
  }

  @Override
  public HashMap<String, Integer> getCountsByRange(long startMillis, long endMillis) {
    HashMap<String, Integer> rangeData = new HashMap<>();
    final List<SocialUsage> socialUsageEntries = dao.getUsageBetween(startMillis, endMillis);

    if (socialUsageEntries != null) {
      for (SocialUsage socialUsageEntry : socialUsageEntries) {
        // Reports the concerns counter. Duplicate times collapse to the last row read.
        rangeData.put(socialUsageEntry.getScanTime() + "000", socialUsageEntry.getConcerns());
      }
    }
    return rangeData;
  }

  public Map<String, String> getSettingsSnapshot(Context context) {
    // AppPrefs is initialised with the given context before it is read. This context is the
    // parameter, not the stored field.
    AppPrefs.init(context);
    String privacyCount = AppPrefs.getFbPrivacyCnt();
    long lastScanTime = AppPrefs.getLastFacebookScanTime();
    Map<String, String> hashMap = new HashMap<>();
    // The map holds one entry: the key is the privacy count string and the value is the last scan
    // time as decimal text.
    hashMap.put(privacyCount, String.valueOf(lastScanTime));
    return hashMap;
  }

  public Map<String, String> getOtherSettingsSnapshot(Context context) {
    AppPrefs.init(context);
    String privacyCount = AppPrefs.getTwPrivacyCnt();
    long lastScanTime = AppPrefs.getLastTwitterScanTime();
    Map<String, String> hashMap = new HashMap<>();
    // Same layout as getSettingsSnapshot, but filled from the Tw getters.
    hashMap.put(privacyCount, String.valueOf(lastScanTime));
    return hashMap;
  }
  
}
