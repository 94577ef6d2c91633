/*
 * Extends AppInfo with a last-used timestamp, derives a coarse usage bucket from how long ago that
 * was, and reports whether the app can be uninstalled. The bucket is recomputed from the current
 * clock on every getFrequency or toString call, so the same object can move to a later bucket over
 * time.
 */
package com.pelsavio.appmanager.info;

import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Comparator;

public class RecentAppInfo extends AppInfo {
    public enum UsageFrequency {
        Never,
        Rarely,
        Sometimes,
        Often
    }

    private UsageFrequency frequency;
    private long lastUsedTime;
    private long cachedLastUsedTime;

    /**
     * A time of zero or less means Never; otherwise the age is now minus the time. For example, a
     * time 10 days old gives 864,000,000 ms, past the 7-day mark of 604,800,000 but below 30 days,
     * so the result is Sometimes. A time in the future gives a negative age and so Often.
     */
    private UsageFrequency computeFrequency(long recentlyUsedTime) {
        long t = recentlyUsedTime;
        if (t <= 0) {
            return UsageFrequency.Never;
        } else {
            t = System.currentTimeMillis() - t;
            if (t >= 30L * 24 * 60 * 60 * 1000) {
                return UsageFrequency.Rarely;
            } else if (t >= 7L * 24 * 60 * 60 * 1000) {
                return UsageFrequency.Sometimes;
            }
            return UsageFrequency.Often;
        }

    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public void setCachedLastUsedTime(long cachedLastUsedTime) {
        this.cachedLastUsedTime = cachedLastUsedTime;
    }

    /**
     * User apps can be uninstalled; so can the updates of a system app.
     */
    public boolean isUninstallable() {
        return !system || (flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * The frequency field only keeps the last result, and it is overwritten before being returned.
     */
    public UsageFrequency getFrequency() {
        frequency = computeFrequency(lastUsedTime);
        return frequency;
    }

    @Override
    public String toString() {
        frequency = computeFrequency(lastUsedTime);
        return super.toString()
                + ", recentlyUsedTime:" + ViewUtil.formatTime(lastUsedTime)
                + ", freq:" + frequency.toString();
    }

    /**
     * Keeps AppInfo's movable-first grouping, then orders by lastUsedTime with direction applied.
     */
    public static final class ByLastUsedTime implements Comparator {
        private int direction = 1;

        public ByLastUsedTime(boolean asc) {
            direction = asc ? 1 : -1;
        }

        public int compareApps(RecentAppInfo object1, RecentAppInfo object2) {
            long srcTime = object1.getLastUsedTime();
            long dstTime = object2.getLastUsedTime();
            //Non-movable apps sort after movable ones.
            if (!object1.isMovable() && object2.isMovable())
                return 1;
            else if (!object2.isMovable() && object1.isMovable())
                return -1;

            return ViewUtil.compare(srcTime, dstTime) * direction;
        }

        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((RecentAppInfo) object1, (RecentAppInfo) object2);
        }
    }
}
