// Stand-in for MPAndroidChart's BarData: the data sets of a bar chart, made through its short name a_2.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.d.b.a_2;

import java.util.Arrays;
import java.util.List;

public abstract class BarData {
    private final List<a_2> dataSets;
    private float barWidth = 0.85f;
    private boolean drawValues = true;

    protected BarData(a_2... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /** The bar width, as a part of the space between two x values. */
    public void a(float barWidth) {
        this.barWidth = barWidth;
    }

    public float a() {
        return barWidth;
    }

    public void b(boolean enabled) {
        for (a_2 set : dataSets) {
            set.setHighlightEnabled(enabled);
        }
    }

    public a_2 a(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** {xMin, xMax, yMin, yMax} over all bars; a stacked bar spans its negative to its positive sum. */
    public float[] getBounds() {
        float[] bounds = {Float.MAX_VALUE, -Float.MAX_VALUE, 0f, 0f};
        for (a_2 set : dataSets) {
            for (int i = 0; i < set.D(); i++) {
                BarEntry entry = set.e(i);
                bounds[0] = Math.min(bounds[0], entry.j());
                bounds[1] = Math.max(bounds[1], entry.j());
                bounds[2] = Math.min(bounds[2], entry.d() ? -entry.f() : entry.b());
                bounds[3] = Math.max(bounds[3], entry.d() ? entry.e() : entry.b());
            }
        }
        return bounds;
    }
}
