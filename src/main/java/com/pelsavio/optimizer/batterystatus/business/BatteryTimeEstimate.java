package com.pelsavio.optimizer.batterystatus.business;

import java.io.Serializable;

/**
 * Time estimates for typical usage scenarios, derived from a base battery value.
 */
public class BatteryTimeEstimate implements Serializable {
    // Time for call.
    private long callTime;

    // Time for music.
    private long musicTime;

    // Time for video.
    private long videoTime;

    // Time for standby.
    private long standbyTime;

    // Time for playing gaming.
    private long gamingTime;

    // Time for web browsing.
    private long webBrowsingTime;

    // Time for GPS navigation.
    private long navigationTime;

    // Time for idle.
    private long idleTime;

    // Battery percentile ratio voltage consumed for a call scenario.
    private double callRatio = 0.0845f;

    // Battery percentile ratio voltage consumed for a music scenario.
    private double musicRatio = 0.0738f;

    // Battery percentile ratio voltage consumed for a video scenario.
    private double videoRatio = 0.0773f;

    // Battery percentile ratio voltage consumed for a standby scenario.
    private double standbyRatio = 0.0457f;

    // Battery percentile ratio voltage consumed for a gaming scenario.
    private double gamingRatio = 0.0773f;

    // Battery percentile ratio voltage consumed for a web browsing scenario.
    private double webBrowsingRatio = 0.06f;

    // Battery percentile ratio voltage consumed for a navigation scenario.
    private double navigationRatio = 0.3027f;

    // Battery percentile ratio voltage consumed for a idle scenario.
    private double idleRatio = 0.0491f;

    // Battery current level.
    private long batteryLevel;

    // Battery remaining time.
    private long remainingTime;

    /**
     * Obtain the remaining time.
     *
     * @return remaining time.
     */
    public long getRemainingTime() {
        // A freshly constructed estimate reports 0. Callers use it as the fallback when no service
        // is bound.
        return remainingTime;
    }

    /**
     * Update the individual scenario times.
     *
     * @param level base value the scenario times are derived from.
     */
    public void updateScenarioTimes(long level) {
        // Each scenario time is the base value times its ratio, truncated to long. For example,
        // 10000 gives about 845 for calls and about 3027 for navigation. The float literals are
        // not exact, so the truncated result can come out one lower.
        batteryLevel = level;
        callTime = (long) (batteryLevel * callRatio);
        musicTime = (long) (batteryLevel * musicRatio);
        videoTime = (long) (batteryLevel * videoRatio);
        standbyTime = (long) (batteryLevel * standbyRatio);
        gamingTime = (long) (batteryLevel * gamingRatio);
        webBrowsingTime = (long) (batteryLevel * webBrowsingRatio);
        navigationTime = (long) (batteryLevel * navigationRatio);
        idleTime = (long) (batteryLevel * idleRatio);
    }

    /**
     * Set the remaining time.
     *
     * @param time new remaining time to be set.
     */
    public void setRemainingTime(long time) {
        remainingTime = time;
    }
}
