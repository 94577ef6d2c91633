/*
 * Throttles and records web-protection block events and browser warnings. handleUrlBlock drops a
 * repeat of the same URL within 5 seconds. Otherwise it saves the result to the WTP history
 * repository, adds a blocked-usage count, and bumps tracking counters that depend on whether the
 * package is in the IM filter. It then reports a WRS or parental-control event. showBrowserWarning
 * does nothing unless WRS or PC status is on; it may show a toast, then throttles per source the
 * same way and counts a warned usage. Both public methods are static synchronized, so the two LRU
 * caches and the shared accumulator are only touched under the class lock.
 */
package com.pelsavio.tmmssuite.consumer.wtp.common;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.ext.wtp.action.UsageAccumulator;
import com.pelsavio.tmmssuite.tracker.EventReporter;
import com.pelsavio.tmmssuite.tracker.TrackingCounters;
import com.pelsavio.tmmssuite.util.LruCache2;
import com.pelsavio.tmmssuite.wtp.browseroper.BaseAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.ImAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;

public class UrlBlockNotifier {

    /**
     * Window in milliseconds used by both throttles; an event within 5000 ms of the last accepted
     * one for the same key is dropped.
     */
    private static final long BLOCK_NOTIFICATION_THROTTLE_INTERVAL = 5000;
    /**
     * Passed to the shared UsageAccumulator as 10000 ms.
     */
    private static final int BLOCK_COUNT_ACCUMULATE_INTERVAL = 10 * 1000;


    private static void reportToWtp(final Context context, String url, String pkg, UrlCheckResult result) {
        WtpProvider.getRepository(context).saveHistoryResult(url, pkg, result);
    }

    /**
     * Shared by both track methods: a blocked URL accumulates (1, 1) and a warning accumulates (1,
     * 0) into the WRS usage repository.
     */
    private static UsageAccumulator usageAccumulator = new UsageAccumulator(BLOCK_COUNT_ACCUMULATE_INTERVAL);

    /**
     * Last accepted block time per URL, capped at 100 entries as constructed.
     */
    private static LruCache2<String, Long> lastUrlBlockTimes = new LruCache2<String, Long>(100, true);

    public static synchronized void handleUrlBlock(Context context,boolean fromVpn,String pkgName, String url, UrlCheckResult result) {
        long current = System.currentTimeMillis();

        // An unseen URL keeps 0, so current minus 0 is far above 5000 and the first block always
        // passes.
        long lastTime = 0;

        Long lt = lastUrlBlockTimes.get(url);
        if (lt != null) {
            lastTime = lt;
        }

        // Example: last accepted 1000, now 4000, difference 3000 < 5000, so it returns without
        // reporting or updating the timestamp. The window counts from the last accepted event, and
        // abs also throttles a clock moved back by under 5 s.
        if (Math.abs(current - lastTime) < BLOCK_NOTIFICATION_THROTTLE_INTERVAL) {
            return;
        }

        reportToWtp(context, url, pkgName, result);
        trackBlockedUsage(pkgName);

        // Stored only after the history report and usage count.
        lastUrlBlockTimes.put(url, current);
        
        // IM-filtered packages are counted per feature and category; everything else, including an
        // empty package, is counted by outcome.
        if (!TextUtils.isEmpty(pkgName) && ImAccessibility.isInPackageFilter(pkgName)) {
            String reportedPkgName = null;

            ScanSummary monInterface = MainService.getBillingAgent();
            if (monInterface != null) {
                reportedPkgName = monInterface.getReportedPackage();
            }
            // Counts when no package is reported, the package is in the foreground, or it is the
            // reported one.
            if (TextUtils.isEmpty(reportedPkgName) ||
                    ImAccessibility.isForeground(pkgName) ||
                    reportedPkgName.equals(pkgName)) {
                TrackingCounters.countFeature(pkgName);
                TrackingCounters.countCategory(pkgName);
            }

        } else {
            TrackingCounters.countOutcome(fromVpn, result.isScore71());
        }

        final String actionId = String.valueOf(result.category);

        // WRS is checked first, so a result that is both WRS and PC blocked only takes the WRS
        // branch; with neither, no event is sent.
        if (result.isWrsBlocked()) {
            Logger.log("url blocked by WRS: " + url);
            TrackingCounters.countResult(fromVpn);
            if (result.isCategory95()) {
                EventReporter.reportRansomware(context, "url", url);
            } else {
                EventReporter.reportWtp(context, url, actionId);
            }
        } else if (result.isPcBlocked()) {
            Logger.log("url blocked by PC:" + url);
            TrackingCounters.countSettingChange(fromVpn);
            EventReporter.reportParentalControl(context, url, actionId);
        }
    }

    private static void trackBlockedUsage(String source) {
        Context context = AppContextProvider.getContext(AppContextHolder.APP_CONTEXT_KEY);
        // Without an app context the usage count is skipped silently, though the history entry has
        // already been saved.
        if (context == null) {
            return;
        }
        usageAccumulator.accumulate(UsageRepositoryFactory.getWrsRepository(context),
                source, 1, 1);
    }

    private static LruCache2<String, Long> lastBrowserBlockTimes = new LruCache2<String, Long>(100, true);

    public static synchronized void showBrowserWarning(String message,boolean fromVpn,boolean untested, String source) {

        WtpSettings wtpSettings = WtpSettings.getInstance();
        boolean wrsStatus = wtpSettings.isWrsStatus();
        // With both WRS and PC status off, nothing happens: no toast, counter or timestamp.
        if (!wrsStatus && !wtpSettings.get(WtpSettings.pcStatus))
            return;

        // The toast comes before the throttle check, so it can repeat within the 5-second window
        // even though counting does not.
        if (!WTPService.isSdkSupported() && !TextUtils.isEmpty(message)) {
            BaseAccessibility.tryShowToast(message);
        }

        long current = System.currentTimeMillis();
        long lastTime = 0;

        // Throttled by source, while the usage is accumulated under the message text.
        Long lt = lastBrowserBlockTimes.get(source);
        if (lt != null) {
            lastTime = lt;
        }

        if (Math.abs(current - lastTime) < BLOCK_NOTIFICATION_THROTTLE_INTERVAL) {
            return;
        }

        TrackingCounters.countOutcome(fromVpn, untested);
        trackWarnUsage(message);

        lastBrowserBlockTimes.put(source, current);
    }

    private static void trackWarnUsage(String source) {
        Context context = AppContextProvider.getContext(AppContextHolder.APP_CONTEXT_KEY);
        if (context == null) {
            return;
        }
        usageAccumulator.accumulate(UsageRepositoryFactory.getWrsRepository(context),
                source, 1, 0);
    }
}
