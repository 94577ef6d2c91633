// Stand-in for MPAndroidChart's BarChartRenderer (short name g.b_2): draws the bars of each data set and
// the highlighted bars.
package com.github.mikephil.charting.g;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.h.j;

public class b_2 {
    protected com.github.mikephil.charting.d.a.a_2 a;
    protected RectF b = new RectF();
    protected com.github.mikephil.charting.a.b_2[] c;
    protected Paint d = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint e_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint h = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint i_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected ChartAnimator g;
    protected j o;

    public b_2(com.github.mikephil.charting.d.a.a_2 chart, ChartAnimator animator, j viewPortHandler) {
        a = chart;
        g = animator;
        o = viewPortHandler;
        d.setStyle(Paint.Style.FILL);
        h.setStyle(Paint.Style.FILL);
        e_3.setStyle(Paint.Style.STROKE);
        i_3.setStyle(Paint.Style.FILL);
        i_3.setColor(Color.BLACK);
    }

    /** One buffer per data set, room for every stacked segment. */
    public void initBuffers() {
        com.github.mikephil.charting.data.a_2 data = a.getBarData();
        c = new com.github.mikephil.charting.a.b_2[data.getDataSetCount()];
        for (int k = 0; k < c.length; k++) {
            com.github.mikephil.charting.d.b.a_2 set = data.a(k);
            int segments = 0;
            for (int n = 0; n < set.D(); n++) {
                segments += set.e(n).d() ? set.e(n).a().length : 1;
            }
            c[k] = new com.github.mikephil.charting.a.b_2(segments * 4);
        }
    }

    public void drawData(Canvas canvas) {
        com.github.mikephil.charting.data.a_2 data = a.getBarData();
        for (int k = 0; k < data.getDataSetCount(); k++) {
            if (data.a(k).D() > 0) {
                a(canvas, data.a(k), k);
            }
        }
    }

    protected void a(Canvas canvas, com.github.mikephil.charting.d.b.a_2 dataSet, int index) {
        com.github.mikephil.charting.a.b_2 buffer = c[index];
        buffer.a(g.getPhaseX(), g.getPhaseY());
        buffer.a(index);
        buffer.a(a.c(dataSet.B()));
        buffer.a(a.getBarData().a());
        buffer.a(dataSet);
        a.a(dataSet.B()).a(buffer.b);
        for (int k = 0; k < buffer.b(); k += 4) {
            if (!o.g(buffer.b[k + 2])) continue;
            if (!o.h(buffer.b[k])) break;
            h.setColor(dataSet.a(k / 4));
            canvas.drawRect(buffer.b[k], buffer.b[k + 1], buffer.b[k + 2], buffer.b[k + 3], h);
        }
    }

    public void a(Canvas canvas, d[] highlights) {
        com.github.mikephil.charting.data.a_2 data = a.getBarData();
        for (d highlight : highlights) {
            com.github.mikephil.charting.d.b.a_2 set = data.a(highlight.f());
            if (set == null) continue;
            BarEntry entry = set.b(highlight.a(), highlight.b());
            if (!a(entry, set)) continue;
            a(entry.j(), entry.b(), 0f, data.a() / 2f, a.a(set.B()));
            a(highlight, b);
            if (set.o()) {
                i_3.setColor(set.h());
                i_3.setAlpha(set.f());
                canvas.drawRect(b, i_3);
            }
        }
    }

    protected void a(d highlight, RectF bar) {
        highlight.a(bar.centerX(), bar.top);
    }

    /** Whether the entry is among those the x phase shows. */
    protected boolean a(Entry entry, com.github.mikephil.charting.d.b.a_2 set) {
        if (entry == null) {
            return false;
        }
        for (int k = 0; k < set.D(); k++) {
            if (set.e(k) == entry) {
                return k < set.D() * g.getPhaseX();
            }
        }
        return false;
    }

    /** Puts the pixel rectangle of the bar at x running from y1 to y2 into b. */
    protected void a(float x, float y1, float y2, float halfWidth, com.github.mikephil.charting.h.g transformer) {
        b.set(x - halfWidth, y1 * g.getPhaseY(), x + halfWidth, y2 * g.getPhaseY());
        transformer.a(b);
    }
}
