/*
 * Draws a circular progress gauge: a grey arc spanning 300 degrees from the 120 degree position,
 * overlaid by a gradient arc whose length follows progress out of 100. onMeasure asks for a fixed
 * size. onSizeChanged fits a centred square arc box into whatever size is granted, and onDraw
 * paints both arcs in that box.
 */
package com.pelsavio.tmmssuite.consumer.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;

public class CircleScanning extends View {
    public Paint progressPaint;

    public Paint backgroundPaint;

    public int strokeWidth;
    public RectF arcBounds;
    private int progress;
    private int[] gradientColors;
    private SweepGradient shader;

    public CircleScanning(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.scan_circle_padding_width);
        arcBounds = new RectF();
        gradientColors = new int[]{getResources().getColor(R.color.health_check_circle_begin),
                getResources().getColor(R.color.health_check_circle_end)};
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(getResources().getColor(R.color.greyscale));
        // Copies the background stroke settings; the grey colour stops showing once onDraw sets
        // the gradient shader.
        progressPaint = new Paint(backgroundPaint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcBounds,
                120,
                300,
                false,
                backgroundPaint);
        float centerX = arcBounds.centerX();
        float centerY = arcBounds.centerY();
        // The gradient is rebuilt on every draw around the arc's current centre, so it follows
        // size changes.
        shader = new SweepGradient(centerX, centerY, gradientColors, null);
        progressPaint.setShader(shader);
        // Maps 0..100 onto 0..300 degrees; for example, progress 50 sweeps 150 degrees.
        float sweepAngle = progress * 300.0f / 100.0f;
        canvas.drawArc(arcBounds,
                120,
                sweepAngle,
                false,
                progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int size = getResources().getDimensionPixelSize(R.dimen.scan_circle_radius_width);

        // resolveSize keeps this size unless the parent's spec is exact or sets a smaller maximum.
        int width = resolveSize(size, widthMeasureSpec);
        int height = resolveSize(size, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes and unchanged sizes return early, keeping the previous bounds.
        if (w <= 0 || h <= 0 || (w==oldw && h==oldh)) {
            return;
        }
        int paddingWidth = getResources().getDimensionPixelSize(R.dimen.scan_circle_padding_width);
        int curOffsetW = paddingWidth;
        int curOffsetH = paddingWidth;

        // Drawing a Circle, so the Diameter is the height
        if (h < w) {
            curOffsetW = paddingWidth + (w - h) / 2;
        } else {
            curOffsetH = paddingWidth + (h - w) / 2;
        }
        // Inset by half the stroke width so the arc is not clipped.
        arcBounds.set(curOffsetW + strokeWidth / 2, curOffsetH + strokeWidth / 2,
                w - curOffsetW - strokeWidth / 2, h - curOffsetH - strokeWidth / 2);
    }
}
