/*
 * A View that fills a wave path at a height set by a fraction. onDraw chains cubic segments from
 * startX along waveY, each bulging amplitude above and below that line. onLayout records the size
 * on first layout. setPercentage moves waveY. setWaveWidth centres the wave and widens or shifts
 * it near the extremes.
 */
package com.pelsavio.optimizer.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.view.View;

/**
 * 波浪效果的实现，主要实现原理是：
 * Path.cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)这个方法，
 * 利用控制点（x1,y1）、(x2,y2),以列表视图左上角为原点，实现一段3次曲线，该方法最多能实现一个周期的正弦曲线。
 */
public class WaveView extends View {


	// 填充波的Paint和Path
	private Paint wavePaint;
	/**
	 * Reset and rebuilt on every draw.
	 */
	private Path wavePath;
	// 一个波形的真实宽度
	private int waveWidth;
	// 波幅
	private int amplitude;
	// 波的Y坐标
	private volatile float waveY;
	private volatile int waveColor;
	// 波的起始X坐标
	private int startX;
	private int viewHeight;
	private int extraWidth, segmentWidth ;
	private float percentage;

	private PaintFlagsDrawFilter drawFilter;

	protected WaveView() {
		super(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(drawFilter);
		wavePath.reset();

		wavePath.moveTo(startX, waveY);

		int x = 0;
		int segment = 0;
		// x holds the previous segment's start, so the check lags one segment: with startX 0,
		// width 100 and waveWidth 300, four segments end at 400.
		while (x < waveWidth) {
			x = startX + segment * segmentWidth;
			// Both control points sit at the segment midpoint, one amplitude above and one below,
			// giving an S-shaped curve.
			wavePath.cubicTo(x + segmentWidth / 2, waveY - amplitude,
				x + segmentWidth / 2, waveY + amplitude, x
					+ segmentWidth, waveY);
			segment++;
		}

		canvas.drawPath(wavePath, wavePaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs only until a nonzero size is recorded, so later size changes leave these values as
		// they are.
		if (waveWidth == 0 || viewHeight == 0){
			waveWidth = getWidth();
			viewHeight = getHeight();
			// For example, percentage 0.25 with height 400 puts the wave at 300.
			waveY = (1f - percentage) * viewHeight;
		}
	}

	/***
	 * 设置波形宽度
	 */
	public void setWaveWidth(int waveWidth) {
		this.waveWidth = waveWidth;
		// Centres the wave; a 500-wide view with waveWidth 400 gives startX 50.
		startX = (getWidth() - this.waveWidth) / 2;
		if (percentage <= 0.2f || percentage >= 0.8f)
        {
            startX += this.extraWidth;
        }

        // Near 0 or 1, also widens by extraWidth; the shift above applies over a wider band.
        if (percentage <= 0.11f || percentage >= 0.89f)
        {
            this.waveWidth += this.extraWidth;
        }

        postInvalidate();
	}

	/***
	 * 设置百分比
	 */
	public void setPercentage(float percentage) {
		// Out-of-range values are ignored; waveY uses the current height and shows on the next
		// draw.
		if (percentage < 0 || percentage > 1) {
			return;
		}
		this.percentage = percentage;

		waveY = (getHeight() * (1f - percentage));
	}

	/***
	 * 设置波浪颜色
	 */
	public void setWaveColor(int colorRes) {
		this.waveColor = colorRes;
		// The value goes straight to setColor as a colour int.
		wavePaint.setColor(colorRes);
	}
}
