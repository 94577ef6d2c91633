package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.os.SystemClock;

/**
 * The fingerprint lockout after too many failures, shared by the app-lock overlay and the
 * app-lock screen, so the remaining time carries over from one to the other.
 */
public class UnlockCooldownTimer {
    private static final UnlockCooldownTimer instance = new UnlockCooldownTimer();

    private long endTime = 0;

    public static UnlockCooldownTimer getInstance() {
        return instance;
    }

    public synchronized void startCooldown(long millis) {
        endTime = SystemClock.elapsedRealtime() + millis;
    }

    public synchronized long getRemainingMillis() {
        return Math.max(0, endTime - SystemClock.elapsedRealtime());
    }

    public synchronized void reset() {
        endTime = 0;
    }
}
