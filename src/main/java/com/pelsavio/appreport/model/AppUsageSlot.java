package com.pelsavio.appreport.model;

/**
 * Pairs a position index with a group and an entry. All three are fixed at construction.
 */
public class AppUsageSlot {
    private int index;
    private AppUsageGroup group;
    private AppUsageEntry app;

    public AppUsageSlot(int index, AppUsageGroup group, AppUsageEntry app) {
        this.index = index;
        this.group = group;
        this.app = app;
    }

    public int getIndex() {
        return index;
    }

    public AppUsageGroup getGroup() {
        return group;
    }

    public AppUsageEntry getApp() {
        return app;
    }
}
