// Stand-in for MPAndroidChart's bar data provider interface (BarDataProvider, short name d.a.a_2).
package com.github.mikephil.charting.d.a;

import com.github.mikephil.charting.components.i;
import com.github.mikephil.charting.h.g;

public interface a_2 {
    com.github.mikephil.charting.data.a_2 getBarData();

    g a(i.a_2 axis);

    boolean c(i.a_2 axis);

    boolean d();

    boolean e();
}
