/*
 * Groups a list of app usage entries with a total time, an app count and a flagged mark. All four
 * values are set only by the constructor. appCount is stored as given and not derived from the
 * list's size.
 */
package com.pelsavio.appreport.model;

import java.util.List;

public class AppUsageGroup {
    private int totalTime;
    private int appCount;
    private List<AppUsageEntry> apps;
    private boolean flagged = false;

    public AppUsageGroup(boolean flagged, int totalTime, int appCount, List<AppUsageEntry> apps) {
        this.flagged = flagged;
        this.totalTime = totalTime;
        this.appCount = appCount;
        this.apps = apps;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getAppCount() {
        return appCount;
    }

    public List<AppUsageEntry> getApps() {
        return apps;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
