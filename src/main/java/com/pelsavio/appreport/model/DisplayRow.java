package com.pelsavio.appreport.model;

/**
 * One row of the web detail list: view type 0 is an app head, 1 a blocked-page row.
 */
public class DisplayRow {
    private int viewType;
    private AppInfoItem appItem;
    private ItemDetail riskItem;

    public DisplayRow(int viewType, AppInfoItem appItem, ItemDetail riskItem) {
        this.viewType = viewType;
        this.appItem = appItem;
        this.riskItem = riskItem;
    }

    public int getViewType() {
        return viewType;
    }

    public AppInfoItem getAppItem() {
        return appItem;
    }

    public ItemDetail getRiskItem() {
        return riskItem;
    }
}
