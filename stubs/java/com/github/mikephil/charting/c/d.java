// Stand-in for MPAndroidChart's Highlight (short name c.d): a highlighted bar and where its marker goes.
package com.github.mikephil.charting.c;

public class d {
    private final float x;
    private final float y;
    private final int dataSetIndex;
    private final int stackIndex = -1;
    private float drawX;
    private float drawY;

    public d(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float a() {
        return x;
    }

    public float b() {
        return y;
    }

    public int f() {
        return dataSetIndex;
    }

    /** The highlighted segment of a stacked bar; -1 for the whole bar. */
    public int g() {
        return stackIndex;
    }

    public void a(float drawX, float drawY) {
        this.drawX = drawX;
        this.drawY = drawY;
    }

    public float getDrawX() {
        return drawX;
    }

    public float getDrawY() {
        return drawY;
    }
}
