// Stand-in for MPAndroidChart's XAxisRenderer (short name g.q): draws the x axis line and its labels.
package com.github.mikephil.charting.g;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.b.d;
import com.github.mikephil.charting.components.h;
import com.github.mikephil.charting.h.e;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.i;
import com.github.mikephil.charting.h.j;

public class q {
    protected j o;
    protected h g_3;
    protected g transformer;
    protected Paint d_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint e_3 = new Paint(Paint.ANTI_ALIAS_FLAG);

    public q(j viewPortHandler, h xAxis, g transformer) {
        o = viewPortHandler;
        g_3 = xAxis;
        this.transformer = transformer;
        d_3.setColor(Color.BLACK);
        d_3.setTextSize(i.a(10f));
        e_3.setStyle(Paint.Style.STROKE);
    }

    public void b(Canvas canvas) {
        if (!g_3.b() || !g_3.y()) {
            return;
        }
        e_3.setColor(g_3.g());
        e_3.setStrokeWidth(g_3.e());
        e_3.setPathEffect(g_3.s());
        if (g_3.z() != h.a_2.BOTTOM && g_3.z() != h.a_2.BOTTOM_INSIDE) {
            canvas.drawLine(o.f(), o.e(), o.g(), o.e(), e_3);
        }
        if (g_3.z() != h.a_2.TOP && g_3.z() != h.a_2.TOP_INSIDE) {
            canvas.drawLine(o.f(), o.h(), o.g(), o.h(), e_3);
        }
    }

    /** One label under (or over) each x value 0 .. label count - 1. */
    public void renderAxisLabels(Canvas canvas) {
        if (!g_3.b() || !g_3.isDrawLabelsEnabled()) {
            return;
        }
        boolean top = g_3.z() == h.a_2.TOP || g_3.z() == h.a_2.TOP_INSIDE;
        float y = top ? o.e() - i.a(4f) : o.h() + i.a(4f);
        e anchor = new e(0.5f, top ? 1f : 0f);
        d formatter = g_3.getValueFormatter();
        for (int k = 0; k < g_3.getLabelCount(); k++) {
            float[] point = {k, 0f};
            transformer.a(point);
            if (o.g(point[0]) && o.h(point[0])) {
                a(canvas, formatter == null ? String.valueOf(k) : formatter.a(k), point[0], y, anchor, 0f);
            }
        }
    }

    protected void a(Canvas canvas, String label, float x, float y, e anchor, float angleDegrees) {
        Paint.FontMetrics metrics = d_3.getFontMetrics();
        float width = d_3.measureText(label);
        float height = metrics.descent - metrics.ascent;
        canvas.save();
        canvas.rotate(angleDegrees, x, y);
        canvas.drawText(label, x - width * anchor.a, y - metrics.ascent - height * anchor.b, d_3);
        canvas.restore();
    }
}
