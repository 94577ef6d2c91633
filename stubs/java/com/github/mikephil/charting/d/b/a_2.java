// Stand-in for MPAndroidChart's bar data set interface (IBarDataSet, short name d.b.a_2).
package com.github.mikephil.charting.d.b;

import com.github.mikephil.charting.data.BarEntry;

public interface a_2 extends e {
    @Override
    BarEntry e(int index);

    /** The entry whose x is nearest to x. */
    BarEntry b(float x, float y);

    int e();

    float d();

    int c();
}
