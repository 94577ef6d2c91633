// Stand-in for MPAndroidChart's BarChart (MPAndroidChart is not served by Maven Central): a view that keeps
// its bar data and draws the x axis, the bars, the highlighted bars and their marker.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.i;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.g.b_2;
import com.github.mikephil.charting.g.q;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.j;

public class BarChart extends View implements com.github.mikephil.charting.d.a.a_2 {
    protected j Q = new j();
    private com.github.mikephil.charting.data.a_2 data;
    private final XAxis xAxis = new XAxis();
    private final i axisLeft = new i();
    private final i axisRight = new i();
    private final ComponentBase legend = new ComponentBase();
    private final ComponentBase description = new ComponentBase();
    private final g leftTransformer = new g(Q);
    private final g rightTransformer = new g(Q);
    private final ChartAnimator animator;
    private b_2 renderer;
    private q xAxisRenderer;
    private MarkerView marker;
    private d[] highlights;
    private String noDataText = "No chart data available.";
    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touchEnabled = true;
    private final float[] offsets = new float[4];

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animator = new ChartAnimator(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });
        renderer = new b_2(this, animator, Q);
        xAxisRenderer = new q(Q, xAxis, leftTransformer);
        noDataPaint.setColor(Color.rgb(247, 189, 51));
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(com.github.mikephil.charting.h.i.a(12f));
    }

    public void setData(BarData data) {
        this.data = (com.github.mikephil.charting.data.a_2) data;
        highlights = null;
        h();
    }

    @Override
    public com.github.mikephil.charting.data.a_2 getBarData() {
        return data;
    }

    /** Takes new or changed data into account. */
    public void h() {
        if (data == null) {
            return;
        }
        renderer.initBuffers();
        f();
        invalidate();
    }

    /** Drops the data. */
    public void w() {
        data = null;
        highlights = null;
        invalidate();
    }

    public void a(int durationMillis, Easing.EasingFunction easing) {
        animator.animateY(durationMillis, easing);
    }

    public void a(d[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    public void b(float left, float top, float right, float bottom) {
        offsets[0] = left;
        offsets[1] = top;
        offsets[2] = right;
        offsets[3] = bottom;
        g();
        f();
    }

    /** Sets the content area from the offsets. */
    protected void g() {
        Q.a(offsets[0], offsets[1], offsets[2], offsets[3]);
    }

    /** Maps the data's range (plus half a bar each side and 10% above) onto the content area. */
    protected void f() {
        if (data == null) {
            return;
        }
        float[] bounds = data.getBounds();
        float half = data.a() / 2f;
        for (i axis : new i[]{axisLeft, axisRight}) {
            float min = Float.isNaN(axis.getAxisMinimum()) ? bounds[2] : axis.getAxisMinimum();
            float range = Math.max(bounds[3] - min, 1f) * 1.1f;
            a(axis == axisLeft ? i.a_2.LEFT : i.a_2.RIGHT).prepare(bounds[0] - half, bounds[1] - bounds[0] + 2 * half, min, range);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Q.setChartDimens(w, h);
        g();
        f();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            if (noDataText.length() > 0) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, noDataPaint);
            }
            return;
        }
        xAxisRenderer.b(canvas);
        renderer.drawData(canvas);
        if (highlights != null) {
            renderer.a(canvas, highlights);
        }
        xAxisRenderer.renderAxisLabels(canvas);
        drawMarkers(canvas);
    }

    private void drawMarkers(Canvas canvas) {
        if (marker == null || highlights == null) {
            return;
        }
        for (d highlight : highlights) {
            com.github.mikephil.charting.d.b.a_2 set = data.a(highlight.f());
            BarEntry entry = set == null ? null : set.b(highlight.a(), highlight.b());
            if (entry == null || !Q.isInBounds(highlight.getDrawX(), highlight.getDrawY())) {
                continue;
            }
            marker.a(entry, highlight);
            marker.draw(canvas, highlight.getDrawX(), highlight.getDrawY());
        }
    }

    @Override
    public g a(i.a_2 axis) {
        return axis == i.a_2.LEFT ? leftTransformer : rightTransformer;
    }

    /** No axis here is ever inverted. */
    @Override
    public boolean c(i.a_2 axis) {
        return false;
    }

    /** No bar shadows are drawn here. */
    @Override
    public boolean d() {
        return false;
    }

    /** A highlight here always marks one segment or the whole bar from 0. */
    @Override
    public boolean e() {
        return false;
    }

    public void setRenderer(b_2 renderer) {
        this.renderer = renderer;
        if (data != null) {
            renderer.initBuffers();
        }
    }

    public void setXAxisRenderer(q renderer) {
        xAxisRenderer = renderer;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public i getAxisLeft() {
        return axisLeft;
    }

    public i getAxisRight() {
        return axisRight;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public j getViewPortHandler() {
        return Q;
    }
}
