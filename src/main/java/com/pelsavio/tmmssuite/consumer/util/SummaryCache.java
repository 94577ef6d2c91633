/*
 * Holds process-wide RelativeTime summaries in a static map keyed by fixed strings such as
 * threat_fix_summary, which callers read through getSummary. loadSummaries fills the map feature
 * by feature, handling only features that FeatureGate reports as both available and enabled, and
 * pulls its data from the usage repositories or from PayGuardDataLayer. Entries are only added or
 * overwritten, never removed, so a key keeps its last value after its feature is turned off. Until
 * loadSummaries runs, every lookup returns null.
 */
package com.pelsavio.tmmssuite.consumer.util;

import android.content.Context;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.tmmssuite.consumer.main.ui.RelativeTime;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepository;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.consumer.util.usagedata.social.SocialUsageRepository;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;

import java.util.HashMap;
import java.util.Map;

public class SummaryCache {
    private static Map<String, RelativeTime> summaries = new HashMap<String, RelativeTime>();

    /**
     * Returns null for a missing key and also for a key stored with a null value.
     */
    public static RelativeTime getSummary(String feature) {
        if (summaries == null || !summaries.containsKey(feature))
            return null;
        else
            return summaries.get(feature);
    }

    public static void loadSummaries(Context context) {
        if (FeatureGate.isAvailable(context, FeatureGate.FeatureType.THREAT_SCAN)
                && FeatureGate.isEnabled(context, FeatureGate.FeatureType.THREAT_SCAN)) {
            UsageRepository lastScan = UsageRepositoryFactory.getScanRepository(context);
            RelativeTime lastScanSummary = RelativeTime.parse(lastScan.getAppUsageSummary(context), false);
            if (lastScanSummary != null)
                summaries.put("threat_last_scan_summary", lastScanSummary);

            RelativeTime fixedSummary = RelativeTime.parse(lastScan.getYearlySummary(), true);
            if (fixedSummary != null)
                summaries.put("threat_fix_summary", fixedSummary);

            RelativeTime countSummary = RelativeTime.parse(lastScan.getWeeklySummary(), true);
            if (countSummary != null)
                summaries.put("threat_count_summary", countSummary);
        }

        if (FeatureGate.isAvailable(context, FeatureGate.FeatureType.CONTENT_SHIELD)
                && FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD)) {
            UsageRepository wrsUsage = UsageRepositoryFactory.getWrsRepository(context);
            // Unlike the threat block, these two puts store the parse result even when it is null.
            RelativeTime concernsSummary = RelativeTime.parse(wrsUsage.getMonthlySummary(), true);
            summaries.put("safe_surf_concern_summary", concernsSummary);
            Logger.debug("concernsSummary: " + concernsSummary);

            RelativeTime countSummary = RelativeTime.parse(wrsUsage.getWeeklySummary(), true);
            summaries.put("safe_surf_count_summary", countSummary);
            Logger.debug("countSummary: " + countSummary);
        }

        if (FeatureGate.isAvailable(context, FeatureGate.FeatureType.PAY_GUARD)
                && FeatureGate.isEnabled(context, FeatureGate.FeatureType.PAY_GUARD)) {
            // The flagged-history count is turned into a string and wrapped in a one-entry map
            // keyed "1", so it can go through the same RelativeTime.parse call.
            Map<String, String> issueSummaryData = new HashMap<String, String>();
            issueSummaryData.put("1", PayGuardDataLayer.getInstance().countFlaggedHistory()
                    + "");
            RelativeTime issueSummary = RelativeTime.parse(issueSummaryData, true);
            summaries.put("pay_guard_issue_summary", issueSummary);
        }

        if (FeatureGate.isAvailable(context, FeatureGate.FeatureType.FPSA)
                && FeatureGate.isEnabled(context, FeatureGate.FeatureType.FPSA)) {
            UsageRepository fpsaUsage = UsageRepositoryFactory.getSocialRepository(context);
            // The repository's DAO is cast to SocialUsageRepository to reach the settings
            // snapshots; the cast throws ClassCastException if the DAO is of another type.
            SocialUsageRepository recordWriter = (SocialUsageRepository) fpsaUsage.getDao();
            RelativeTime fpsaLastScanSummary = RelativeTime.parse(recordWriter.getSettingsSnapshot(context), false);
            if (fpsaLastScanSummary != null)
                summaries.put("fpsa_last_scan_summary", fpsaLastScanSummary);

            // The same variable is reused for the second snapshot, which is stored under
            // twsa_last_scan_summary.
            fpsaLastScanSummary = RelativeTime.parse(recordWriter.getOtherSettingsSnapshot(context), false);
            if (fpsaLastScanSummary != null)
                summaries.put("twsa_last_scan_summary", fpsaLastScanSummary);

            RelativeTime fixedSummary = RelativeTime.parse(fpsaUsage.getYearlySummary(), true);
            if (fixedSummary != null)
                summaries.put("fpsa_fix_summary", fixedSummary);
        }
    }
}
