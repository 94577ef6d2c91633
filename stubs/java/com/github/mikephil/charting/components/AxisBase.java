// Stand-in for MPAndroidChart's AxisBase: what an axis draws and its lowest value.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private float axisMinimum = Float.NaN;

    public void a(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void b(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void c(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void a(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public boolean y() {
        return drawAxisLine;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** NaN until set: the data then decides. */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public int g() {
        return Color.GRAY;
    }

    public float e() {
        return 1f;
    }

    public DashPathEffect s() {
        return null;
    }
}
