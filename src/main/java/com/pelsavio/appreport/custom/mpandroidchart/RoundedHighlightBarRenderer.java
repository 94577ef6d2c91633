/*
 * Draws each stacked bar column as a single shape with rounded top corners. The segments of a
 * column are gathered as they are read and painted into an offscreen buffer bitmap. That bitmap is
 * copied into a saved canvas layer, and a mask bitmap holding a rounded path is composited over it
 * with DST_IN, which trims everything outside the path. The bitmaps and canvases come from
 * BitmapCacheManager, chosen by the 7, 14 or 30 draw mode. In 30 mode the first bar's pixel width
 * is kept and highlights are anchored at the bar's left edge instead of its centre.
 */
package com.pelsavio.appreport.custom.mpandroidchart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.h.g;
import com.github.mikephil.charting.h.i;
import com.github.mikephil.charting.h.j;
import com.pelsavio.appreport.cache.BitmapCacheManager;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import java.util.ArrayList;

public class RoundedHighlightBarRenderer extends com.github.mikephil.charting.g.b_2 {
    /**
     * The four lists run in parallel by column: entry k of each serves the k-th column drawn in
     * one pass.
     */
    private ArrayList<Canvas> bufferCanvases;
    private ArrayList<Canvas> maskCanvases;
    private ArrayList<Bitmap> bufferBitmaps;
    private ArrayList<Bitmap> maskBitmaps;
    private PorterDuffXfermode xferMode;
    private int drawMode;
    /**
     * -1 means not yet measured; once a 30-mode draw sets it, it keeps that first value.
     */
    private float highlightWidth = -1;
    private Context context;
    private RectF barRect = new RectF();
    /**
     * The segments of the column being built and their colours, kept as parallel lists in the
     * order they were read; both are cleared when the column is drawn.
     */
    private ArrayList<RectF> pendingRects = new ArrayList<>();
    private ArrayList<Integer> pendingColors = new ArrayList<>();
    private RectF clipRect = new RectF();
    private RectF cornerRect = new RectF();
    private Path cornerPath = new Path();
    private float cornerRadius;
    private Paint maskPaint;

    /**
     * The corner radius is read as a whole-pixel dimension. DST_IN keeps the layer only where the
     * mask has alpha, so the mask's colour does not matter.
     */
    public RoundedHighlightBarRenderer(com.github.mikephil.charting.d.a.a_2 chart, ChartAnimator
            animator, j viewPortHandler, int drawMode) {
        super(chart, animator, viewPortHandler);
        context = AppContextProvider.getContext(AppContextHolder.context);
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.max_round_corner_radius);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.RED);
        xferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        i_3.setAlpha(0);
        setDrawMode(drawMode);
    }

    /**
     * Traces a shape with rounded top-left and top-right corners and a square bottom, starting at
     * the bottom-left and going clockwise. The path object is reused, so a returned path is only
     * valid until the next call.
     */
    private Path roundedRectPath(float left, float top, float right, float bottom) {
        float startAngle = 180;

        float dx = right - left;
        float dy = bottom - top;
        // The radius is at most half the width and at most the height, then capped at
        // cornerRadius. Example: width 20, height 100 and cap 16 give r = 10, a semicircular top;
        // width 40 and height 8 give r = 8.
        float r = Math.min(dx / 2, dy);
        if (r > cornerRadius) {
            r = cornerRadius;
        }
        float cx = left + r;
        float cy = top + r;

        cornerPath.reset();
        cornerPath.moveTo(left, bottom);
        cornerPath.lineTo(left, cy);

        cornerRect.set(left, top, left + 2 * r, top + 2 * r);
        cornerPath.arcTo(cornerRect, startAngle, 90);

        // cx + dx - 2r equals right - r, where the top-right arc begins.
        cornerPath.lineTo(cx + dx - 2 * r, top);
        cornerRect.set(right - 2 * r, top, right, top + 2 * r);
        cornerPath.arcTo(cornerRect, startAngle + 90, 90);

        cornerPath.lineTo(right, bottom);
        cornerPath.lineTo(left, bottom);
        cornerPath.close();

        return cornerPath;
    }

    /**
     * Values other than 7, 14 and 30 keep the previous lists, which are null before any valid mode
     * is set.
     */
    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
        switch (this.drawMode) {
            case 7:
                bufferCanvases = BitmapCacheManager.getInstance().getWeekBufferCanvases();
                maskCanvases = BitmapCacheManager.getInstance().getWeekMaskCanvases();
                bufferBitmaps = BitmapCacheManager.getInstance().getWeekBufferBitmaps();
                maskBitmaps = BitmapCacheManager.getInstance().getWeekMaskBitmaps();

                break;
            case 14:
                bufferCanvases = BitmapCacheManager.getInstance().getTwoWeekBufferCanvases();
                maskCanvases = BitmapCacheManager.getInstance().getTwoWeekMaskCanvases();
                bufferBitmaps = BitmapCacheManager.getInstance().getTwoWeekBufferBitmaps();
                maskBitmaps = BitmapCacheManager.getInstance().getTwoWeekMaskBitmaps();
                break;
            case 30:
                bufferCanvases = BitmapCacheManager.getInstance().getMonthBufferCanvases();
                maskCanvases = BitmapCacheManager.getInstance().getMonthMaskCanvases();
                bufferBitmaps = BitmapCacheManager.getInstance().getMonthBufferBitmaps();
                maskBitmaps = BitmapCacheManager.getInstance().getMonthMaskBitmaps();
                break;
        }
    }

    /**
     * Draws one BarDataSet, stacking the bars of each x position into a single column with a rounded top.
     *
     * @param c
     * @param dataSet
     * @param index   int dataset index of dataSet
     */
    @Override
    protected void a(Canvas c, com.github.mikephil.charting.d.b.a_2 dataSet, int index) {
        // Asks the cache again whenever the lists are missing or empty, so the cache can be filled
        // after this renderer is built.
        if (bufferCanvases == null || bufferCanvases.isEmpty()) setDrawMode(drawMode);

        // initialize the buffer
        com.github.mikephil.charting.a.b_2 buffer = this.c[index];
        g transformer = a.a(dataSet.B());
        // set the color and width of the bar border
        e_3.setColor(dataSet.e());
        e_3.setStrokeWidth(i.a(dataSet.d()));
        boolean drawBorder = dataSet.d() > 0f;

        float phaseX = g.getPhaseX();
        float phaseY = g.getPhaseY();
        // draw the bar shadow before the values
        if (a.d()) {
            d.setColor(dataSet.c());
            float barWidth = a.getBarData().a() / 2f;
            int count = (int) Math.ceil(dataSet.D() * phaseX);
            count = Math.min(count, dataSet.D());
            for (int i = 0; i < count; i++) {
                float x = dataSet.e(i).j();

                barRect.left = x - barWidth;
                barRect.right = x + barWidth;
                transformer.a(barRect);

                if (!o.g(barRect.right))
                    continue;

                if (!o.h(barRect.left))
                    break;

                barRect.top = o.e();
                barRect.bottom = o.h();

                c.drawRect(barRect, d);
            }
        }
        buffer.a(phaseX, phaseY);
        buffer.a(index);
        buffer.a(a.c(dataSet.B()));
        buffer.a(a.getBarData().a());
        buffer.a(dataSet);
        transformer.a(buffer.b);
        // Measured once, from the first transformed bar and only if its width is positive.
        // Example: a bar spanning x 100 to 124 stores 24.
        if (drawMode == 30 && highlightWidth < 0&&buffer.b.length>3&&buffer.b[2] - buffer.b[0]>0)
            highlightWidth = buffer.b[2] - buffer.b[0];
        boolean isSingleColor = dataSet.i().size() == 1;
        if (isSingleColor) {
            h.setColor(dataSet.j());
        }

        boolean canDraw = true;
        boolean hasBar = false;
        boolean hasBottom = false;
        int bufferIndex = 0;
        int startIndex = 0;
        // The buffer holds four floats per segment, used below as left, top, right and bottom.
        // Segments of one column share the same left value.
        for (int j = 0; j < buffer.b(); j += 4) {
            if (!o.g(buffer.b[j + 2])) continue;

            // Once this check fails, canDraw stays false, so no later segment is collected or
            // drawn in this pass.
            if (!o.h(buffer.b[j])) {
                canDraw = false;
            }

            if (canDraw) {
                if (isSingleColor) {
                    pendingColors.add(dataSet.j());
                } else {
                    h.setColor(dataSet.a(j / 4));
                    pendingColors.add(dataSet.a(j / 4));
                }

                if (dataSet.k() != null) {
                    com.github.mikephil.charting.f.a_2 gradientColor = dataSet.k();
                    h.setShader(new LinearGradient(buffer.b[j], buffer.b[j + 3], buffer.b[j], buffer.b[j + 1], gradientColor.a(), gradientColor.b(), Shader.TileMode.MIRROR));
                }

                if (dataSet.l() != null) {
                    h.setShader(new LinearGradient(buffer.b[j], buffer.b[j + 3], buffer.b[j], buffer.b[j + 1], dataSet.b(j / 4).a(), dataSet.b(j / 4).b(), Shader.TileMode.MIRROR));
                }

                if (!hasBottom) {
                    // The bottom is taken from the first drawn segment only, plus 1 to cover the
                    // int truncation. Every column shares this bottom.
                    clipRect.bottom = (int) buffer.b[j + 3] + 1;
                    hasBottom = true;
                }
                // remember where the last non-empty segment of the column starts
                if (buffer.b[j + 1] != buffer.b[j + 3]) {
                    startIndex = j;
                    hasBar = true;
                }
                // Coordinates are truncated to whole pixels so the rectangle sizes match the
                // integer layer bounds.
                pendingRects.add(new RectF((int) buffer.b[j], (int) buffer.b[j + 1], (int) buffer.b[j + 2], (int) buffer.b[j + 3]));
                // the column is complete: draw the collected segments through a rounded mask
                if (j + 4 >= buffer.b() || buffer.b[j] != buffer.b[j + 4] && hasBar) {
                    Canvas bufferCanvas = bufferCanvases.get(bufferIndex);
                    Canvas maskCanvas = maskCanvases.get(bufferIndex);
                    Bitmap bufferBitmap = bufferBitmaps.get(bufferIndex);
                    Bitmap maskBitmap = maskBitmaps.get(bufferIndex);

                    bufferBitmap.eraseColor(Color.TRANSPARENT);
                    maskBitmap.eraseColor(Color.TRANSPARENT);

                    // Left, top and right come from the last non-empty segment, while the bottom
                    // is the shared value set earlier.
                    clipRect.left = (int) buffer.b[startIndex];
                    clipRect.top = (int) buffer.b[startIndex + 1];
                    clipRect.right = (int) buffer.b[startIndex + 2];
                    // The layer is bounded by the column, so the DST_IN pass below trims only this
                    // column.
                    int count = c.saveLayer(clipRect, maskPaint, Canvas.ALL_SAVE_FLAG);

                    float top = 0;
                    // Segments are laid out in reverse order from y = 0 downward, so the last
                    // segment read ends up at the top of the bitmap. Example: heights 30 then 20
                    // give the second segment rows 0 to 20 and the first rows 20 to 50.
                    for (int i = pendingRects.size() - 1; i >= 0; i--) {
                        RectF rectF = pendingRects.get(i);
                        float left = 0;
                        float right = left + rectF.width();
                        float bottom = top + rectF.height();
                        maskPaint.setColor(pendingColors.get(i));
                        bufferCanvas.drawRect(left, top, right, bottom, maskPaint);
                        top = bottom;
                    }

                    pendingRects.clear();
                    pendingColors.clear();

                    c.drawBitmap(bufferBitmap, clipRect.left, clipRect.top, maskPaint);

                    // The mask has the same size as the column; maskPaint still holds the last
                    // segment colour, which only supplies alpha here.
                    maskCanvas.drawPath(roundedRectPath(0, 0, clipRect.width(), clipRect.height()), maskPaint);

                    maskPaint.setXfermode(xferMode);
                    c.drawBitmap(maskBitmap, clipRect.left, clipRect.top, maskPaint);
                    // Cleared so the next segment fills and bitmap copies use normal blending.
                    maskPaint.setXfermode(null);

                    c.restoreToCount(count);
                    // Each column uses its own cached bitmap pair, so the cache lists must hold at
                    // least as many entries as columns drawn.
                    bufferIndex++;
                    hasBar = false;
                }

                if (j + 4 >= buffer.b() && pendingRects.size() > 6) {
                    pendingRects.clear();
                    pendingColors.clear();
                } else if (drawBorder) {
                    c.drawRect(buffer.b[j], buffer.b[j + 1], buffer.b[j + 2],
                            buffer.b[j + 3], e_3);
                }
            }
        }
    }

    /**
     * Draws the highlight rectangles of the given highlights.
     *
     * @param c
     */
    @Override
    public void a(Canvas c, com.github.mikephil.charting.c.d[] indices) {
        com.github.mikephil.charting.data.a_2 barData = a.getBarData();

        for (com.github.mikephil.charting.c.d highlight : indices) {

            com.github.mikephil.charting.d.b.a_2 set = barData.a(highlight.f());

            if (set == null)
                continue;

            BarEntry e = set.b(highlight.a(), highlight.b());

            if (!a(e, set))
                continue;

            // set the color
            g trans = a.a(set.B());

            i_3.setColor(set.h());
            i_3.setAlpha(set.f());

            // A stacked highlight takes its y span from the entry: either e.e() and -e.f(), or the
            // range at the highlight's stack index. Otherwise the span runs from e.b() to 0.
            boolean isStack = (highlight.g() >= 0) && e.d();

            final float y1;
            final float y2;

            if (isStack) {

                if (a.e()) {
                    y1 = e.e();
                    y2 = -e.f();
                } else {
                    com.github.mikephil.charting.c.j[] ranges = e.c();

                    y1 = ranges[highlight.g()].a;
                    y2 = ranges[highlight.g()].b;
                }
            } else {
                y1 = e.b();
                y2 = 0.f;
            }
            a(e.j(), y1, y2, barData.a() / 2f, trans);

            a(highlight, b);

            if (set.o()) {
                c.drawRect(b, i_3);
            }
        }
    }

    @Override
    protected void a(com.github.mikephil.charting.c.d high, RectF bar) {
        // In 30 mode the reported x is the bar's left edge; highlightWidth holds the bar width
        // measured from that edge. Other modes report the centre.
        high.a(drawMode == 30 ? bar.left : bar.centerX(), bar.top);
    }


    public float getHighlightWidth() {
        return highlightWidth;
    }

}
