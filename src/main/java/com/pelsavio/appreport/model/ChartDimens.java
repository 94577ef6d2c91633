package com.pelsavio.appreport.model;

/**
 * Mutable holder of one day's activity counts per report category, one stacked bar of the report
 * chart. Every field stays 0 until its setter runs, so read the values only after they have been
 * set.
 */
public class ChartDimens {
    private int scanCount;
    private int browsingCount;
    private int emailCount;
    private int socialCount;
    private int billingCount;
    private int wifiCount;
    private int otherCount;

    public int getScanCount() {
        return scanCount;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public int getBrowsingCount() {
        return browsingCount;
    }

    public void setBrowsingCount(int browsingCount) {
        this.browsingCount = browsingCount;
    }

    public int getEmailCount() {
        return emailCount;
    }

    public void setEmailCount(int emailCount) {
        this.emailCount = emailCount;
    }

    public int getSocialCount() {
        return socialCount;
    }

    public void setSocialCount(int socialCount) {
        this.socialCount = socialCount;
    }

    public int getBillingCount() {
        return billingCount;
    }

    public void setBillingCount(int billingCount) {
        this.billingCount = billingCount;
    }

    public int getWifiCount() {
        return wifiCount;
    }

    public void setWifiCount(int wifiCount) {
        this.wifiCount = wifiCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public void setOtherCount(int otherCount) {
        this.otherCount = otherCount;
    }
}
