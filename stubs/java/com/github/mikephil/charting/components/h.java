// Stand-in for MPAndroidChart's XAxis (short name components.h): where it sits, how many labels, their text.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.b.d;

public class h extends AxisBase {
    public enum a_2 {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private a_2 position = a_2.TOP;
    private int labelCount;
    private d formatter;

    public void a(a_2 position) {
        this.position = position;
    }

    public a_2 z() {
        return position;
    }

    public void a(int labelCount) {
        this.labelCount = labelCount;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void a(d formatter) {
        this.formatter = formatter;
    }

    public d getValueFormatter() {
        return formatter;
    }
}
