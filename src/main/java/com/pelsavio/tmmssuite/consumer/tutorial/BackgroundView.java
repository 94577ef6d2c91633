/*
 * Draws a full-view dimming layer: a blurred rectangle in a shared color and alpha, extended past
 * the edges by the blur radius. Color and alpha are static, so the setters change every instance
 * on its next draw.
 */
package com.pelsavio.tmmssuite.consumer.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class BackgroundView extends View
{
	private static final String TAG = LogTagUtil.getTag(BackgroundView.class);

	private static int maskColor = Color.BLACK;
	/**
	 * Out of 255, so about 70% opaque by default.
	 */
	private static int maskAlpha = 178;

    private Paint paint = null;
    private Path path = null;

	public static void setMaskAlpha(int alpha) {
		maskAlpha = alpha;
	}

	public static void setMaskColor(int color) {
		maskColor = color;
	}

    public BackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint();
        path = new Path();
    }

    @SuppressLint({ "NewApi", "DrawAllocation" })
	@Override
    protected void onDraw(Canvas canvas)
    {
    	int dp = 4;
    	int pxValue = ViewUtil.dpToPx(this.getContext(), dp);
    	BlurMaskFilter blurMaskFilter = new BlurMaskFilter(pxValue, BlurMaskFilter.Blur.NORMAL);

    	paint.setColor(maskColor);
    	// setAlpha after setColor replaces the color's own alpha with maskAlpha.
    	paint.setAlpha(maskAlpha);
        paint.setMaskFilter(blurMaskFilter);
        path.reset();
        // Pushing the rectangle out by the 4dp blur radius keeps the soft blur fringe outside the
        // visible area, so the view's edges stay fully dimmed.
        path.addRect(
		        -pxValue, -pxValue,
                canvas.getWidth()+pxValue*2, canvas.getHeight()+pxValue*2,
                Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
