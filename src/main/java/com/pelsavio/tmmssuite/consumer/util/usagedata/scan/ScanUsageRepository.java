/*
 * Adapts scan_usage rows to the UsageSummaryDao interface through one shared instance. Each range
 * getter asks the DAO for rows between two times, excluding the PREINSTALLSCAN type. It turns them
 * into a map from scan time plus three zeros to one count field; the getters differ only in which
 * field they pick. Inserts, pruning and raw range reads go straight to the DAO, and the package
 * summary comes from AppPrefs rather than from the table.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.scan;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageSummaryDao;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.util.HashMap;
import java.util.List;

public class ScanUsageRepository implements UsageSummaryDao {
    private static final String TAG = "d";
    private static ScanUsageRepository instance;
    private static final Object lock = new Object();

    private final ScanUsageDao dao;
    private final Context context;
    private final AppExecutors settings;
    public ScanUsageRepository(Context context, ScanUsageDao dao, AppExecutors settings) {
        this.context = context;
        this.dao = dao;
        this.settings = settings;
    }

    /**
     * The first call builds the instance; every later call returns that same object and ignores
     * the arguments it is given.
     */
    public static synchronized ScanUsageRepository getInstance(Context context, ScanUsageDao dao, AppExecutors settings) {
        Log.d(TAG, "Getting the repository");
        if(instance == null) {
            synchronized (lock) {
                instance = new ScanUsageRepository(context, dao, settings);
                Log.d(TAG, "Made new repository");
            }
        }
        return instance;
    }

    @Override
    public HashMap<String, String> getPackageSummaries() {
        // The result holds one entry: the total-risk count as key and the last threat scan time as
        // value, both as strings.
        String threatsScanCount = Integer.toString(AppPrefs.getScanTotalRisks());
        long threatsScanTimesTamp =AppPrefs.getLastThreatScanTime();

        HashMap<String, String> numberOfAppsDetails = new HashMap<>();
        numberOfAppsDetails.put(threatsScanCount, String.valueOf(threatsScanTimesTamp));

        return numberOfAppsDetails;
    }

    @Override
    public HashMap<String, Integer> getCountsByRange(final long from, final long till) {
        HashMap<String, Integer> transformed = new HashMap<>();
        List<ScanUsage> between =
                dao.getUsagesBetweenExcludingType(
                        from, till, "PREINSTALLSCAN");

        if (between != null) {
            for (ScanUsage i : between) {
                // Appending "000" scales the stored time by 1000 as text, e.g. 1700 becomes
                // "1700000". Rows sharing a ScanTime collide on the key, so the last one in the
                // list wins.
                transformed.put(Long.toString(
                        i.getScanTime()) + "000", i.getConcerns());
            }
        }
        return transformed;
    }

    @Override
    public void deleteBefore(final long cutoffTime) {
        dao.deleteOlderThan(cutoffTime);
    }

    @Override
    public void insertUsage(long time, int scanCount,
                            int concerns, int high, int fixed, String type) {
        // Uses the constructor that assigns a random id, so each call adds a new row rather than
        // replacing one.
        ScanUsage usage = new ScanUsage(scanCount, concerns, high, fixed, time, type);
        dao.insert(usage);
        Log.d(TAG,"insert info:"+scanCount +";"+concerns+";"+type);
    }

    @Override
    public HashMap<String, Integer> getDailyCounts(final long from, final long till) {
        HashMap<String, Integer> transformed = new HashMap<>();
        List<ScanUsage> between =
                dao.getUsagesBetweenExcludingType(
                        from, till, "PREINSTALLSCAN");

        if (between != null) {
            for (ScanUsage i : between) {
                // Same keying as getCountsByRange, but the value is the high-risk concern count.
                transformed.put(Long.toString(i.getScanTime()) + "000", i.getHighRiskConcerns());
            }
        }
        return transformed;
    }

    @Override
    public HashMap<String, Integer> getWeeklyCounts(final long from, final long till) {
        HashMap<String, Integer> transformed = new HashMap<>();
        List<ScanUsage> between =
                dao.getUsagesBetweenExcludingType(
                        from, till, "PREINSTALLSCAN");

        if (between != null) {
            for (ScanUsage i : between) {
                // Same keying; the value is the fixed count.
                transformed.put(Long.toString(i.getScanTime()) + "000", i.getFixed());
            }
        }
        return transformed;
    }

    @Override
    public HashMap<String, Integer> getMonthlyCounts(final long from, final long till) {
        HashMap<String, Integer> transformed = new HashMap<>();
        List<ScanUsage> between =
                dao.getUsagesBetweenExcludingType(
                        from, till, "PREINSTALLSCAN");

        if (between != null) {
            for (ScanUsage i : between) {
                // Same keying; the value is the scan count.
                transformed.put(Long.toString(i.getScanTime()) + "000", i.getScanCount());
            }
        }
        return transformed;
    }

    public List<ScanUsage> getScanUsagesBetween(final long from, final long till) {
        // Both bounds are divided by 1000 before querying, the inverse of the "000" suffix on the
        // map keys. Integer division drops the remainder, so 5999 becomes 5 and rows at time 5
        // match.
        return dao.getUsagesBetween(from / 1000, till / 1000);
    }

}
