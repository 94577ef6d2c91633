// Stand-in for MPAndroidChart's GradientColor (short name f.a_2).
package com.github.mikephil.charting.f;

public class a_2 {
    private final int startColor;
    private final int endColor;

    public a_2(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public int a() {
        return startColor;
    }

    public int b() {
        return endColor;
    }
}
