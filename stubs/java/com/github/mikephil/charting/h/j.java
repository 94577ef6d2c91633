// Stand-in for MPAndroidChart's ViewPortHandler (short name h.j): the chart's size and its content area.
package com.github.mikephil.charting.h;

import android.graphics.RectF;

public class j {
    private final RectF content = new RectF();
    private float chartWidth;
    private float chartHeight;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
    }

    /** Sets the content area from the offsets to the chart's edges. */
    public void a(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        content.set(offsetLeft, offsetTop, chartWidth - offsetRight, chartHeight - offsetBottom);
    }

    public float e() {
        return content.top;
    }

    public float f() {
        return content.left;
    }

    public float g() {
        return content.right;
    }

    public float h() {
        return content.bottom;
    }

    /** Whether x is not left of the content area. */
    public boolean g(float x) {
        return content.left <= x + 1;
    }

    /** Whether x is not right of the content area. */
    public boolean h(float x) {
        return content.right >= x - 1;
    }

    public boolean isInBounds(float x, float y) {
        return g(x) && h(x) && content.top <= y + 1 && content.bottom >= y - 1;
    }
}
