/*
 * Contract that every feature store implements, so UsageRepository can record and query any
 * feature the same way; UsageRepository passes times in seconds and reads back count maps keyed by
 * string.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata;

import java.util.HashMap;

/**
 * Common interface definition for all access points to usages records data base
 */

public interface UsageSummaryDao {
    HashMap<String, String> getPackageSummaries();
    HashMap<String, Integer> getCountsByRange(long start, long end);
    void deleteBefore(long before);
    void insertUsage(long now, int count, int consideredIssues, int damges, int fixedIssues, String packageName);
    HashMap<String, Integer> getDailyCounts(long start, long end);
    HashMap<String, Integer> getWeeklyCounts(long start, long end);
    HashMap<String, Integer> getMonthlyCounts(long start, long end);
}
