// Stand-in for MPAndroidChart's BarBuffer (short name a.b_2): left, top, right, bottom of every bar
// segment of a data set, in chart values.
package com.github.mikephil.charting.a;

import com.github.mikephil.charting.data.BarEntry;

public class b_2 {
    public final float[] b;
    private int size;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private int dataSetIndex;
    private boolean inverted;
    private float barWidth = 1f;

    public b_2(int size) {
        b = new float[size];
    }

    public void a(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }

    public void a(int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    public void a(boolean inverted) {
        this.inverted = inverted;
    }

    public void a(float barWidth) {
        this.barWidth = barWidth;
    }

    public int b() {
        return size;
    }

    private void add(float left, float y, float right, float yStart) {
        float top = inverted ? Math.min(y, yStart) : Math.max(y, yStart);
        float bottom = inverted ? Math.max(y, yStart) : Math.min(y, yStart);
        b[size++] = left;
        b[size++] = top * phaseY;
        b[size++] = right;
        b[size++] = bottom * phaseY;
    }

    /** Fills the buffer: one segment per stacked value, positive ones up from 0, negative ones down. */
    public void a(com.github.mikephil.charting.d.b.a_2 dataSet) {
        size = 0;
        float count = dataSet.D() * phaseX;
        float half = barWidth / 2f;
        for (int i = 0; i < count; i++) {
            BarEntry entry = dataSet.e(i);
            float x = entry.j();
            if (!entry.d()) {
                add(x - half, entry.b(), x + half, 0f);
                continue;
            }
            float positive = 0f;
            float negative = -entry.f();
            for (float value : entry.a()) {
                if (value >= 0) {
                    add(x - half, positive, x + half, positive + value);
                    positive += value;
                } else {
                    add(x - half, negative, x + half, negative - value);
                    negative -= value;
                }
            }
        }
    }
}
