package com.pelsavio.tmmssuite.consumer.scanner.healthcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;

/**
 * The dial of the scan result: a half-circle track with the result arc drawn over it, as far as
 * the dial's pointer turns (in degrees).
 */
public class CircleView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int degrees;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int width = getResources().getDimensionPixelSize(R.dimen.device_scan_permission_painting_width);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(width);
        trackPaint.setColor(getResources().getColor(R.color.greyscale));
        arcPaint.set(trackPaint);
        arcPaint.setColor(getResources().getColor(R.color.health_check_circle_begin));
    }

    public void updateProgress(int step, boolean animated) {
        degrees = Math.max(0, Math.min(180, step));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set(inset, inset, inset + size, inset + size);
        canvas.drawArc(bounds, 180, 180, false, trackPaint);
        canvas.drawArc(bounds, 180, degrees, false, arcPaint);
    }
}
