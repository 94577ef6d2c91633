// Stand-in for MPAndroidChart's BarData under its short name: the same type.
package com.github.mikephil.charting.data;

public class a_2 extends BarData {
    public a_2(com.github.mikephil.charting.d.b.a_2... dataSets) {
        super(dataSets);
    }
}
