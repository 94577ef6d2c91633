// Stand-in for MPAndroidChart's Transformer (short name h.g): chart values to pixels in the content area.
package com.github.mikephil.charting.h;

import android.graphics.RectF;

public class g {
    private final j viewPort;
    private float xMin;
    private float xRange = 1f;
    private float yMin;
    private float yRange = 1f;

    public g(j viewPort) {
        this.viewPort = viewPort;
    }

    public void prepare(float xMin, float xRange, float yMin, float yRange) {
        this.xMin = xMin;
        this.xRange = xRange;
        this.yMin = yMin;
        this.yRange = yRange;
    }

    /** x, y pairs, in place. */
    public void a(float[] points) {
        for (int k = 0; k + 1 < points.length; k += 2) {
            points[k] = viewPort.f() + (points[k] - xMin) / xRange * (viewPort.g() - viewPort.f());
            points[k + 1] = viewPort.h() - (points[k + 1] - yMin) / yRange * (viewPort.h() - viewPort.e());
        }
    }

    public void a(RectF rect) {
        float[] points = {rect.left, rect.top, rect.right, rect.bottom};
        a(points);
        rect.set(points[0], points[1], points[2], points[3]);
    }
}
