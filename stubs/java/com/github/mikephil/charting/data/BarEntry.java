// Stand-in for MPAndroidChart's BarEntry: a bar at x made of stacked values; y is their sum.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.c.j;

public class BarEntry extends Entry {
    private final float[] values;
    private float positiveSum;
    private float negativeSum;

    public BarEntry(float x, float[] values) {
        super(x, 0f);
        this.values = values;
        for (float value : values) {
            if (value >= 0) {
                positiveSum += value;
            } else {
                negativeSum -= value;
            }
        }
        y = positiveSum - negativeSum;
    }

    public float[] a() {
        return values;
    }

    public boolean d() {
        return values != null;
    }

    public float e() {
        return positiveSum;
    }

    /** The size of the negative values' sum. */
    public float f() {
        return negativeSum;
    }

    /** Where each segment runs: positive ones up from 0, negative ones down. */
    public j[] c() {
        j[] ranges = new j[values.length];
        float negative = -negativeSum;
        float positive = 0f;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                ranges[i] = new j(negative, negative - values[i]);
                negative -= values[i];
            } else {
                ranges[i] = new j(positive, positive + values[i]);
                positive += values[i];
            }
        }
        return ranges;
    }
}
