/*
 * Draws chart axis labels that may span several lines, and draws the axis line stretched by a
 * padding on both sides. Each label given to the overridden a(...) goes to drawMultilineText,
 * which splits it on newlines. Rotated labels are drawn line by line in a rotated canvas frame.
 * Unrotated labels give the first line a small regular grey style and later lines a larger bold
 * darker one, and pull a line back left if it would pass the screen's right edge. The paint's
 * size, typeface and alignment are reset before returning.
 */
package com.pelsavio.appreport.custom.mpandroidchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.github.mikephil.charting.components.h;
import com.github.mikephil.charting.g.q;
import com.github.mikephil.charting.h.e;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.i;
import com.github.mikephil.charting.h.j;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class ChartAxisRenderer extends q {

    /**
     * Scratch objects reused by every drawMultilineText call, so drawing allocates no new Rect or
     * FontMetrics; their contents only mean something during one call.
     */
    private Rect textBounds = new Rect();
    private Paint.FontMetrics metrics = new Paint.FontMetrics();
    /**
     * Taken once at construction; it supplies the dimension, color and screen-width lookups used
     * while drawing.
     */
    private Context context = AppContextProvider.getContext(AppContextHolder.context);
    /**
     * When true, the unrotated anchor shift uses each line's own width; when false, every line is
     * shifted by the first line's width.
     */
    private boolean measureEachLine = false;


    public ChartAxisRenderer(j viewPortHandler, h xAxis, g trans, boolean measureLineByLine) {
        super(viewPortHandler, xAxis, trans);
        this.measureEachLine = measureLineByLine;
    }

    public void drawMultilineText(Canvas c, String multilineStr, float x, float y, Paint paint, e anchor, float angleDegrees) {
        if (multilineStr == null || multilineStr.isEmpty()) {
            return;
        }

        String firstLine = multilineStr;
        if (multilineStr.contains("\n")) {
            firstLine = firstLine.split("\n")[0];
        }
        // getFontMetrics returns the recommended line spacing and fills metrics. The base offsets
        // come from the first line only, so that y marks the top of the label. Subtracting the
        // negative ascent moves the baseline down, and subtracting bounds.left removes the glyph's
        // left bearing.
        float lineHeight = paint.getFontMetrics(metrics);
        paint.getTextBounds(firstLine, 0, firstLine.length(), textBounds);
        float[] drawOffset = {0, 0};
        drawOffset[0] = drawOffset[0] - textBounds.left;
        drawOffset[1] = drawOffset[1] - metrics.ascent;

        Paint.Align prevAlign = paint.getTextAlign();
        // The offsets are measured from the left edge, so LEFT alignment is forced here; the
        // caller's alignment is restored at the end.
        paint.setTextAlign(Paint.Align.LEFT);

        if (angleDegrees != 0) {
            // Centres the first line on the origin of the rotated frame.
            drawOffset[0] -= 0.5f * textBounds.width();
            drawOffset[1] -= 0.5f * lineHeight;

            if (anchor.a != 0.5f || anchor.b != 0.5f) {
                com.github.mikephil.charting.h.b_2 rotatedSize = i.a(textBounds.width(), lineHeight, angleDegrees);
                // Moves the origin by the rotated box size, scaled by the anchor's distance from
                // 0.5; for example, a rotated width of 40 with anchor.a at 1 moves x left by 20.
                x -= rotatedSize.a * (anchor.a - 0.5f);
                y -= rotatedSize.b * (anchor.b - 0.5f);
                com.github.mikephil.charting.h.b_2.a(rotatedSize);
            }
            c.save();
            c.translate(x, y);
            c.rotate(angleDegrees);
            float currentDrawOffset = drawOffset[1];
            String[] strings = multilineStr.split("\n");
            for (String part : strings) {
                c.drawText(part, drawOffset[0], currentDrawOffset, paint);
                // Each further line starts one font height lower inside the rotated frame, so the
                // lines keep their spacing after rotation.
                currentDrawOffset += paint.descent() - paint.ascent();
            }
            c.restore();
        } else {
            String[] strings = multilineStr.split("\n");
            if (strings != null && strings.length != 0) {
                // Extra pixels added between unrotated lines, on top of the font height.
                float end_fix_offset = 5f;

                float currentDrawOffset = drawOffset[1];
                float currentDrawOffsetX = drawOffset[0];
                for (int i = 0; i < strings.length; i++) {
                    String part = strings[i];
                    // First line uses the small regular style, the following lines the larger bold one
                    if (i == 0) {
                        paint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_10sp));
                        paint.setTypeface(Typeface.DEFAULT);
                        paint.setColor(context.getResources().getColor(R.color.color_555555));
                    } else {
                        paint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_12sp));
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setColor(context.getResources().getColor(R.color.color_222222));
                    }
                    if (measureEachLine) {
                        paint.getTextBounds(part, 0, part.length(), textBounds);
                    } else {
                        paint.getTextBounds(firstLine, 0, firstLine.length(), textBounds);
                    }

                    if (anchor.a != 0 || anchor.b != 0) {
                        // Shifts the line by a fraction of the measured width; with a width of 60
                        // and anchor.a at 0.5, the line starts 30 pixels left of x.
                        currentDrawOffsetX = drawOffset[0] - (textBounds.width() * anchor.a);
                        currentDrawOffset = drawOffset[1] - (anchor.b * lineHeight);
                    }

                    // Remeasures the actual line so that the edge check below uses its real width.
                    paint.getTextBounds(part, 0, part.length(), textBounds);
                    // Shift the line left when it would run past the screen's right edge
                    if (currentDrawOffsetX + x + textBounds.width() > ViewUtil.getScreenWidth(context)) {
                        // The line is moved so it ends at x instead of starting there. For
                        // example, on a 1080-wide screen with x at 1050 and a width of 80, 1050+80
                        // exceeds 1080, so the line spans about 970 to 1050.
                        currentDrawOffsetX = drawOffset[0] - textBounds.width();
                    }
                    c.drawText(part, x + currentDrawOffsetX, currentDrawOffset + y, paint);
                    // Advances the base offset by the current font height plus the extra gap,
                    // measured with the style just applied to this line.
                    drawOffset[1] += paint.descent() - paint.ascent() + end_fix_offset;
                }
            }
        }
        // The per-line styles changed the paint's size and typeface, so both are set back to the
        // first-line style before the caller's alignment is restored.
        paint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_10sp));
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(prevAlign);
    }


    @Override
    protected void a(Canvas c, String label, float x, float y, e anchor, float angleDegrees) {
        // Routes label drawing through the multiline renderer, using the paint d_3.
        drawMultilineText(c, label, x, y, d_3, anchor, angleDegrees);
    }

    @Override
    public void b(Canvas c) {
        // Nothing is drawn unless both g_3.b() and g_3.y() return true.
        if (!g_3.b()
                || !g_3.y()) {
            return;
        }

        // The line reaches chart_padding pixels past both o.f() and o.g(). The paint e_3 takes its
        // color, width and path effect from g_3 before drawing.
        int addPadding = context.getResources().getDimensionPixelOffset(R.dimen.chart_padding);
        e_3.setColor(g_3.g());
        e_3.setStrokeWidth(g_3.e());
        e_3.setPathEffect(g_3.s());

        // BOTH_SIDED matches this check and the next one, so it draws two lines: one at o.e() and
        // one at o.h().
        if (g_3.z() == h.a_2.TOP
                || g_3.z() == h.a_2.TOP_INSIDE
                || g_3.z() == h.a_2.BOTH_SIDED) {
            c.drawLine(o.f() - addPadding, o.e(),
                    o.g() + addPadding, o.e(),
                    e_3);
        }
        if (g_3.z() == h.a_2.BOTTOM
                || g_3.z() == h.a_2.BOTTOM_INSIDE
                || g_3.z() == h.a_2.BOTH_SIDED) {
            c.drawLine(o.f() - addPadding, o.h(),
                    o.g() + addPadding, o.h(),
                    e_3);
        }

    }
}
