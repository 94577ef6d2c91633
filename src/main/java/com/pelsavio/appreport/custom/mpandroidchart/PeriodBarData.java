package com.pelsavio.appreport.custom.mpandroidchart;

/**
 * Bar data that also carries the data state CustomBarChart colours by (0 all categories, 1 to 7 one
 * category, 8 placeholder) and the number of periods. Both are 0 until set.
 */
public class PeriodBarData extends com.github.mikephil.charting.data.a_2 {

    private int dataState;
    private int periodCount;

    public PeriodBarData(com.github.mikephil.charting.d.b.a_2... dataSets) {
        super(dataSets);
    }

    public void setDataState(int dataState) {
        this.dataState = dataState;
    }

    public void setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
    }

    public int getDataState() {
        return dataState;
    }

    public int getPeriodCount() {
        return periodCount;
    }
}
