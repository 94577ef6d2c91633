// Stand-in for MPAndroidChart's Range (short name c.j): where one segment of a stacked bar runs.
package com.github.mikephil.charting.c;

public final class j {
    public final float a;
    public final float b;

    public j(float from, float to) {
        a = from;
        b = to;
    }
}
