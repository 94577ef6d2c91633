// Stand-in for MPAndroidChart's BarDataSet under its short name: the same type.
package com.github.mikephil.charting.data;

import java.util.List;

public class b_2 extends BarDataSet {
    public b_2(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
