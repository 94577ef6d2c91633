package com.pelsavio.appreport.model;

/**
 * One row of the banking detail list: type 0 is an app head, 1 a risk row.
 */
public class PgmDetailItem {
    private int type;
    private AppIconItem app;
    private UsageDetail risk;

    public PgmDetailItem(int type, AppIconItem app, UsageDetail risk) {
        this.type = type;
        this.app = app;
        this.risk = risk;
    }

    public int getType() {
        return type;
    }

    public AppIconItem getApp() {
        return app;
    }

    public UsageDetail getRisk() {
        return risk;
    }
}
