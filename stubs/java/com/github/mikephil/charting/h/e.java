// Stand-in for MPAndroidChart's MPPointF (short name h.e): a point.
package com.github.mikephil.charting.h;

public class e {
    public float a;
    public float b;

    public e(float x, float y) {
        a = x;
        b = y;
    }

    public float c() {
        return b;
    }
}
