package com.pelsavio.appreport.model;

/**
 * Pairs a view type with a group and an entry. All three are fixed at construction.
 */
public class AppUsageSlot {
    private int viewType;
    private AppUsageGroup group;
    private AppUsageEntry app;

    public AppUsageSlot(int viewType, AppUsageGroup group, AppUsageEntry app) {
        this.viewType = viewType;
        this.group = group;
        this.app = app;
    }

    public int getViewType() {
        return viewType;
    }

    public AppUsageGroup getGroup() {
        return group;
    }

    public AppUsageEntry getApp() {
        return app;
    }
}
