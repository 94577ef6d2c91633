// Stand-in for MPAndroidChart's Entry: one x/y value.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    protected float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float j() {
        return x;
    }

    public float b() {
        return y;
    }
}
