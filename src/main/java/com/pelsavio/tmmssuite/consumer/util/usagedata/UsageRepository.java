/*
 * Front end for usage statistics that works the same for every feature. setUsageType points a
 * repository at one store; after that, recordUsage writes on a background executor, and the
 * summary and count methods read through the chosen UsageSummaryDao. All time bounds are UTC
 * seconds: day starts come from getStartOfDaySeconds, and the cutoff from getStartOfYearSeconds
 * both prunes old rows after each insert and bounds the summary queries. The summary methods
 * collapse a dated count map into one entry keyed by month span. dao stays null until setUsageType
 * is given a code from 1 to 3, and every read or write goes through it.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Access point for all applications features statistics
 */
public class UsageRepository {
    private static final String TAG = "b";

    /**
     * One repository is shared by all callers of getInstance. Each setUsageType call replaces dao
     * for everyone, so the last choice applies; UsageRepositoryFactory makes one per caller instead.
     */
    private static UsageRepository sInstance;
    private static final Object sLock = new Object();

    private final AppExecutors appExecutors;
    private final Context context;
    /**
     * The store used by every insert and query; setUsageType replaces it, and an unknown code
     * leaves it null.
     */
    private UsageSummaryDao dao;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so DAY_IN_SECONDS is 86,400.
     */
    protected final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    protected final long DAY_IN_SECONDS = DAY_IN_MILLIS / 1000;

    public UsageRepository(Context context, AppExecutors appExecutors) {
        this.context = context;
        this.appExecutors = appExecutors;
    }

    /**
     * Builds the shared repository on the first call only; later calls return it and ignore their
     * arguments.
     */
    public static synchronized UsageRepository getInstance(Context context, AppExecutors appExecutors) {
        Log.d(TAG, "Getting the repository");
        if (sInstance == null) {
            synchronized (sLock) {
                sInstance = new UsageRepository(context, appExecutors);
                Log.d(TAG, "Made new repository");
            }
        }
        return sInstance;
    }

    /**
     * Returns, in seconds, 00:00 UTC on the first day of the month eleven months back, so the
     * window spans the current month plus the previous 11. In March, MONTH becomes 2 - 11 = -9,
     * and Calendar rolls that back to April of the previous year.
     */
    @SuppressWarnings("MagicConstant")
    private long getStartOfYearSeconds() {
        // We keep most recent year usage data in data base, so we delete any old ones.
        Calendar last12Month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final long now = System.currentTimeMillis();
        last12Month.setTimeInMillis(now);
        last12Month.set(Calendar.MONTH, last12Month.get(Calendar.MONTH) - 11);
        last12Month.set(Calendar.DAY_OF_MONTH, 1);
        last12Month.set(Calendar.HOUR_OF_DAY, 0);
        last12Month.set(Calendar.MINUTE, 0);
        last12Month.set(Calendar.SECOND, 0);
        last12Month.set(Calendar.MILLISECOND, 0);
        return last12Month.getTimeInMillis() / 1000;
    }

    @SuppressWarnings("MagicConstant")
    protected long getStartOfDaySeconds(long timeMillis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timeMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    public UsageSummaryDao getDao() {
        return dao;
    }

    // 1: scan usage, 2: wrs usage, 3: social usage
    public UsageSummaryDao createDao(Context context, int usage) {
        switch (usage) {
            case 1:
                return UsageRepositoryFactory.createScanStore(context);
            case 2:
                return UsageRepositoryFactory.createWrsStore(context);
            case 3:
                return UsageRepositoryFactory.createSocialStore(context);
            default:
                break;
        }
        return null;
    }

    /**
     * AppPrefs is initialized with the context passed here, not the stored one, before the dao is
     * read.
     */
    public Map<String, String> getAppUsageSummary(Context context) {
        AppPrefs.init(context);
        return dao.getPackageSummaries();
    }

    /**
     * Sums every count and keys the total by the number of calendar months from the earliest key's
     * month through the current month, inclusive. Keys are parsed as epoch milliseconds after a
     * text sort, so the first key is the earliest only when all keys have the same number of
     * digits. Example: earliest key in November, now February of the next year gives 1 + 12*1 + (1
     * - 10) = 4, so the result is {"4": total}.
     */
    public Map<String, String> calculateMonthsSummary(Map<String, Integer> historyCounts) {
        if (historyCounts == null) {
            return null;
        }

        int totalCount = 0;
        for (String key : historyCounts.keySet()) {
            totalCount += historyCounts.get(key);
        }

        Object[] keyObjects = historyCounts.keySet().toArray();
        // An empty map returns null, not a zero total.
        if (keyObjects == null || keyObjects.length == 0) {
            return null;
        }

        Arrays.sort(keyObjects);
        String monthStart = (String) keyObjects[0];

        if (monthStart == null) return null;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(Long.parseLong(monthStart));
        int yearPre = calendar.get(Calendar.YEAR);
        int monthPre = calendar.get(Calendar.MONTH);

        calendar.setTimeInMillis(System.currentTimeMillis());
        int yearNow = calendar.get(Calendar.YEAR);
        int monthNow = calendar.get(Calendar.MONTH);

        int monthDiff = 1 + 12 * (yearNow - yearPre) + (monthNow - monthPre);

        Map<String, String> summary = new HashMap<>();
        summary.put(String.valueOf(monthDiff), String.valueOf(totalCount));
        return summary;
    }

    public void setUsageType(int usage) {
        dao = createDao(context, usage);
    }

    /**
     * Converts the time to seconds and hands the work to the background executor, so this returns
     * before anything is written. The task inserts first and then prunes rows older than the
     * retention cutoff. It reads dao when it runs, so a setUsageType call in between redirects the
     * write.
     */
    public void recordUsage(long now, final int count, final int consideredIssues,
                            final int damges, final int fixedIssues, final String packageName) {
        final long seconds = now / 1000;
        appExecutors.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                dao.insertUsage(seconds, count, consideredIssues, damges, fixedIssues, packageName);
                dao.deleteBefore(getStartOfYearSeconds());
            }
        });
    }

    public Map<String, String> getWeeklySummary() {
        // end is the last second of today (start of today + 86,400 - 1), so today's records count,
        // and the window starts at the retention cutoff.
        long end = getStartOfDaySeconds(System.currentTimeMillis()) - 1 + DAY_IN_SECONDS;
        Map<String, Integer> history = dao.getMonthlyCounts(getStartOfYearSeconds(), end);
        return calculateMonthsSummary(history);
    }

    /**
     * Covers from the start of the day `days` days ago to the last second of yesterday, excluding
     * today; days = 7 gives the seven full days before today. This method queries the store's
     * getMonthlyCounts, and a null result becomes an empty map.
     */
    public final Map<String, Integer> getDailyCounts(int days) {
        if (days < 1) {
            return null;
        }

        long start = getStartOfDaySeconds(System.currentTimeMillis() - (days) * DAY_IN_MILLIS);
        long end = getStartOfDaySeconds(System.currentTimeMillis()) - 1;
        Map<String, Integer> usages = dao.getMonthlyCounts(start, end);
        if (null == usages) {
            usages = new HashMap<>();
        }
        return usages;
    }

    public Map<String, String> getYearlySummary() {
        long end = getStartOfDaySeconds(System.currentTimeMillis()) - 1 + DAY_IN_SECONDS;
        // Same window as getWeeklySummary, but reads through the store's getWeeklyCounts.
        Map<String, Integer> history = dao.getWeeklyCounts(getStartOfYearSeconds(), end);
        return calculateMonthsSummary(history);
    }

    /**
     * Same window and empty-map rule as getDailyCounts, but reads through getCountsByRange.
     */
    public Map<String, Integer> getWeeklyCounts(int days) {
        if (days < 1) {
            return null;
        }

        long start = getStartOfDaySeconds(System.currentTimeMillis() - (days) * DAY_IN_MILLIS);
        long end = getStartOfDaySeconds(System.currentTimeMillis()) - 1;
        Map<String, Integer> usages = dao.getCountsByRange(start, end);
        if (null == usages) {
            usages = new HashMap<>();
        }
        return usages;
    }

    public Map<String, String> getMonthlySummary() {
        long end = getStartOfDaySeconds(System.currentTimeMillis()) - 1 + DAY_IN_SECONDS;
        // Same window as the other summaries, but reads through getCountsByRange.
        Map<String, Integer> history = dao.getCountsByRange(getStartOfYearSeconds(), end);
        return calculateMonthsSummary(history);
    }

    /**
     * Same window and empty-map rule as getDailyCounts, but reads through the store's
     * getDailyCounts.
     */
    public Map<String, Integer> getMonthlyCounts(int days) {
        if (days < 1) {
            return null;
        }

        long start = getStartOfDaySeconds(System.currentTimeMillis() - (days) * DAY_IN_MILLIS);
        long end = getStartOfDaySeconds(System.currentTimeMillis()) - 1;
        Map<String, Integer> usages = dao.getDailyCounts(start, end);
        if (null == usages) {
            usages = new HashMap<>();
        }
        return usages;
    }

    /**
     * Always prunes the wrs store, whatever dao is set, on the background executor with the same
     * cutoff recordUsage uses.
     */
    public void refreshStartTime() {
        appExecutors.getBackgroundExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        UsageRepositoryFactory.createWrsStore(context).deleteBefore(getStartOfYearSeconds());
                    }
                });
    }

}
