// Stand-in for MPAndroidChart's data set interface (IDataSet, short name d.b.e).
package com.github.mikephil.charting.d.b;

import com.github.mikephil.charting.components.i;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface e {
    int D();

    Entry e(int index);

    i.a_2 B();

    List<Integer> i();

    int j();

    int a(int index);

    int h();

    int f();

    boolean o();

    void setHighlightEnabled(boolean enabled);

    com.github.mikephil.charting.f.a_2 k();

    List<com.github.mikephil.charting.f.a_2> l();

    com.github.mikephil.charting.f.a_2 b(int index);
}
