package com.pelsavio.appreport.custom.mpandroidchart;

/**
 * Bar data that also carries the period length in days and the number of periods. Both are 0 until
 * set.
 */
public class PeriodBarData extends com.github.mikephil.charting.data.a_2 {

    private int periodDays;
    private int periodCount;

    public PeriodBarData(com.github.mikephil.charting.d.b.a_2... dataSets) {
        super(dataSets);
    }

    public void setPeriodDays(int periodDays) {
        this.periodDays = periodDays;
    }

    public void setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
    }

    public int getPeriodDays() {
        return periodDays;
    }

    public int getPeriodCount() {
        return periodCount;
    }
}
