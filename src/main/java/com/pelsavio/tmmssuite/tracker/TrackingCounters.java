/*
 * Accumulates usage statistics in static counters and reports them to FirebaseEventTracker in
 * batches. The count methods update the integer counters and the feature and category maps inside
 * a lock on the class object. Clicks and page views use atomic counters with no lock.
 * flushCounters sends every group, then zeroes the locked counters and subtracts the reported
 * click and page-view amounts.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackingCounters {

    private static int successCount;
    private static int successFlaggedCount;
    private static int failureCount;
    private static int failureFlaggedCount;
    private static int premiumSuccessCount;
    private static int premiumFailureCount;
    private static int premiumFlaggedCount;
    /**
     * Atomic because countClick and countPageView update it without taking the class lock.
     */
    private static AtomicInteger clickCount = new AtomicInteger(0);
    private static AtomicInteger pageViewCount = new AtomicInteger(0);

    private static Map<String, Integer> featureCounts = new HashMap<>();
    private static Map<String, Integer> categoryCounts = new HashMap<>();

    /**
     * Click and page-view counters are left alone here, because flushCounters settles them by
     * subtraction instead.
     */
    public static void resetCounters() {
        synchronized (TrackingCounters.class) {
            successCount = 0;
            successFlaggedCount = 0;
            failureCount = 0;
            failureFlaggedCount = 0;
            premiumSuccessCount = 0;
            premiumFlaggedCount = 0;
            premiumFailureCount = 0;

            featureCounts.clear();
            categoryCounts.clear();
        }
    }

    /**
     * A static synchronized method locks the same TrackingCounters.class monitor as the count
     * blocks. No increment can therefore land between reporting and resetCounters and be lost. The
     * nested lock in resetCounters is reentrant.
     */
    public static synchronized void flushCounters(Context ctx) {
        sendSuccessFailure(ctx);
        sendPremium(ctx);
        sendFeatureMaps(ctx);
        resetCounters();
        FirebaseEventTracker firebaseEventTracker =
                FirebaseEventTracker.getInstance(ctx);
        int clicks = clickCount.get();
        int pageViews = pageViewCount.get();
        firebaseEventTracker.reportClicks(clicks, pageViews);
        // Subtracting the snapshot keeps clicks counted after get(). For example, if 5 were read
        // and 2 more arrive before this line, the counter ends at 2 rather than 0.
        clickCount.addAndGet(-clicks);
        pageViewCount.addAndGet(-pageViews);
    }

    public static void countFeature(String featureName) {
        synchronized (TrackingCounters.class) {
            // A missing key starts at 1, so each name's count equals its number of calls since the
            // last reset.
            Integer count = featureCounts.get(featureName);
            if (null == count) {
                count = 1;
            } else {
                count++;
            }
            featureCounts.put(featureName, count);
        }
    }

    public static void countCategory(String categoryName) {
        synchronized (TrackingCounters.class) {
            Integer count = categoryCounts.get(categoryName);
            if (null == count) {
                count = 1;
            } else {
                count++;
            }
            categoryCounts.put(categoryName, count);
        }
    }

    /**
     * Only failures are counted here; premium selects the premium counter over the regular one.
     */
    public static void countResult(boolean premium) {
        synchronized (TrackingCounters.class) {
            if (premium) {
                premiumFailureCount += 1;
            } else {
                failureCount += 1;
            }
        }
    }

    /**
     * The flagged argument counts toward successFlaggedCount only for non-premium outcomes, and a
     * premium success ignores it.
     */
    public static void countOutcome(boolean premium, boolean flagged) {
        synchronized (TrackingCounters.class) {
            if (premium) {
                premiumSuccessCount += 1;
            } else {
                successCount += 1;
                if (flagged) {
                    successFlaggedCount += 1;
                }
            }
        }
    }

    /**
     * added=true increments premiumFlaggedCount and false increments failureFlaggedCount, so these
     * calls feed the flagged figures of both reports.
     */
    public static void countSettingChange(boolean added) {
        synchronized (TrackingCounters.class) {
            if (added) {
                premiumFlaggedCount++;
            } else {
                failureFlaggedCount++;
            }
        }
    }

    public static void countClick() {
        clickCount.incrementAndGet();
    }

    public static void countPageView() {
        pageViewCount.incrementAndGet();
    }

    private static void sendSuccessFailure(Context ctx) {
        FirebaseEventTracker firebaseEventTracker =
                FirebaseEventTracker.getInstance(ctx);
        firebaseEventTracker.reportResults(successCount, successFlaggedCount,
                failureCount, failureFlaggedCount);
    }

    private static void sendPremium(Context ctx) {
        FirebaseEventTracker firebaseEventTracker =
                FirebaseEventTracker.getInstance(ctx);
        firebaseEventTracker.reportPremiumResults(premiumSuccessCount, premiumFailureCount,
                premiumFlaggedCount);
    }

    private static void sendFeatureMaps(Context ctx) {
        FirebaseEventTracker firebaseEventTracker =
                FirebaseEventTracker.getInstance(ctx);
        // The live maps are passed here and then cleared by resetCounters when flushCounters
        // continues, so their contents are only intact during this call.
        firebaseEventTracker.reportFeatureMaps(featureCounts, categoryCounts);
    }
}
