/*
 * One app's name, package, launch count and last-used time, sorted with the most recent use first.
 * Equal times fall back to ascending name, with null names placed after named ones and two nulls
 * counted as equal. For example, lastUsed 200 against 100 gives -1, so the entry used at 200 comes
 * first.
 */
package com.pelsavio.appreport.model;

public class AppUsageEntry implements Comparable {
    private String name;
    private String packageName;
    private int launchCount;
    private long lastUsed;

    public AppUsageEntry(String name, String packageName, int launchCount, long lastUsed) {
        this.name = name;
        this.packageName = packageName;
        this.launchCount = launchCount;
        this.lastUsed = lastUsed;
    }

    public int compareByTime(AppUsageEntry other) {
        if (this.lastUsed < other.getLastUsed()) {
            return 1;
        } else if (this.lastUsed == other.getLastUsed()) {
            if (this.name == null) {
                return other.getName() == null ? 0 : 1;
            } else if (other.getName() == null) {
                return -1;
            }
            return this.name.compareTo(other.getName());
        } else {
            return -1;
        }
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    @Override
    public int compareTo(Object another) {
        return compareByTime((AppUsageEntry) another);
    }

    public long getLastUsed() {
        return lastUsed;
    }
}
