/*
 * Draws a clockwise progress arc from the top whose sweep is mainProgress out of maxProgress of a
 * full circle, coloured by a sweep gradient between two colour resources. The inner ArcPaints
 * holds the paints, the arc rectangle and the style options. The attribute constructor reads max,
 * filled, edge width, colour and padding from the CircleProgressBar styleable, onSizeChanged fits
 * the rectangle inside the view padding, and onDraw rebuilds the gradient around the rectangle's
 * centre on every draw. The progress setters clamp to 0..max and request a redraw.
 */
package com.pelsavio.tmmssuite.consumer.scanner.healthcheck;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

/**
 * 自定义圆形进度条，以渐变色绘制主进度</br>
 * padding值可以设置，单位是dp；</br>
 */
public class CircleProgress extends View {

	/**
	 * The drawn portion, kept within 0..maxProgress by setMainProgress.
	 */
	private int mainProgress;

	private int subProgress;

	private int maxProgress;

	private ArcPaints arcPaints;

	/**
	 * Drawing state for the arc; the gradient colours are read from resources, so it is built in
	 * initDefaults once the view has a context.
	 */
	class ArcPaints {
		private SweepGradient sweepGradient;
		public Matrix gradientMatrix;
		public RectF arcBounds;
		public boolean filled;
		public int padding;
		public int strokeWidth;
		public int color;
		public int startAngle;
		public Paint fillPaint;
		public Paint backgroundPaint;
		public Paint shadowPaint;
		private int[] colors;
		private float[] positions;

		public ArcPaints() {
			gradientMatrix = new Matrix();
			arcBounds = new RectF();
			filled = true;
			padding = 0;
			strokeWidth = 0;
			color = 0xffffcc00;
			// Canvas angles grow clockwise from three o'clock, so -90 puts the start of the arc at
			// twelve o'clock.
			startAngle = -90;
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setStrokeWidth(strokeWidth);
			fillPaint.setColor(color);
			fillPaint.setAlpha(0);
			// Stops at positions 0 and 1 run the gradient from the begin colour to the end colour
			// once around the circle.
			colors = new int[] { getResources().getColor(R.color.health_check_circle_begin), getResources().getColor(R.color.health_check_circle_end) };
			positions = new float[] { 0F, 1F };
			shadowPaint = new Paint();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setStyle(Paint.Style.FILL);
			shadowPaint.setStrokeWidth(strokeWidth);
			shadowPaint.setColor(color);
			fillPaint.setAlpha(0);

			backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setStrokeWidth(strokeWidth);
			backgroundPaint.setColor(Color.GRAY);
		}

		public void setStrokeWidth(int width) {
			strokeWidth = width;
			fillPaint.setStrokeWidth(strokeWidth);
			shadowPaint.setStrokeWidth(strokeWidth);
			backgroundPaint.setStrokeWidth(strokeWidth);
		}

		/**
		 * Insets the rectangle by the view padding plus half the stroke and one pixel so a stroked
		 * outline is not clipped; e.g. a 200×200 view with no padding and a 20 px stroke gets
		 * bounds from 11 to 189.
		 */
		public void updateBounds(int w, int h) {
			int left = getPaddingLeft();
			int right = getPaddingRight();
			int top = getPaddingTop();
			int bottom = getPaddingBottom();

			arcBounds.set(left + strokeWidth / 2 + 1F, top + strokeWidth / 2 + 1F, w - right - strokeWidth / 2 - 1F, h - bottom - strokeWidth / 2 - 1F);
		}

		/**
		 * onDraw passes filled as useCenter, so filled draws a pie wedge through the centre and
		 * unfilled strokes only the arc.
		 */
		public void setFilled(boolean filled) {
			this.filled = filled;
			if (filled) {
				fillPaint.setStyle(Paint.Style.FILL);
				shadowPaint.setStyle(Paint.Style.FILL);
				backgroundPaint.setStyle(Paint.Style.FILL);
			} else {
				fillPaint.setStyle(Paint.Style.STROKE);
				shadowPaint.setStyle(Paint.Style.STROKE);
				backgroundPaint.setStyle(Paint.Style.STROKE);
			}
		}

		public void setPaintColor(int color) {
			fillPaint.setColor(color);
			shadowPaint.setColor(color);
		}
	}

	public CircleProgress(Context context) {
		super(context);
		initDefaults();
	}

	public CircleProgress(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		initDefaults();

		// Padding and stroke width are in dp, and the stroke width is applied only to the outline
		// style.
		TypedArray a = context.obtainStyledAttributes(attributeset, R.styleable.CircleProgressBar);
		// Missing attributes fall back to max 100, filled, edge 10 dp, colour 0xffffcc00 and no
		// padding.
		maxProgress = a.getInteger(R.styleable.CircleProgressBar_cpb_max, 100);

		boolean filled = a.getBoolean(R.styleable.CircleProgressBar_cpb_filled, true);
		int strokeWidth = a.getInt(R.styleable.CircleProgressBar_cpb_edgeWidth, 10);
		arcPaints.setFilled(filled);
		if (!filled) {
			arcPaints.setStrokeWidth(ViewUtil.dpToPx(getContext(), strokeWidth));
		}

		int color = a.getColor(R.styleable.CircleProgressBar_cpb_color, 0xffffcc00);
		Logger.debug("", "paintColor = " + Integer.toHexString(color));
		arcPaints.setPaintColor(color);

		int padding = a.getInt(R.styleable.CircleProgressBar_cpb_arcPadding, 0);
		arcPaints.padding = ViewUtil.dpToPx(getContext(), padding);

		a.recycle();
	}

	/**
	 * Runs in both constructors before any attribute is read, so the attribute constructor only
	 * overrides these values.
	 */
	private void initDefaults() {
		arcPaints = new ArcPaints();
		maxProgress = 100;
		mainProgress = 0;
		subProgress = 0;
	}

	public synchronized int getMainProgress() {
		return this.mainProgress;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The gradient is centred on the arc and rotated -90 degrees so its begin colour sits at
		// the arc's start at the top.
		float px = arcPaints.arcBounds.centerX();
		float py = arcPaints.arcBounds.centerY();
		arcPaints.gradientMatrix.reset();
		arcPaints.gradientMatrix.postRotate(-90.0F, px, py);
		arcPaints.sweepGradient = new SweepGradient(px, py, arcPaints.colors, arcPaints.positions);
		arcPaints.sweepGradient.setLocalMatrix(arcPaints.gradientMatrix);
		arcPaints.fillPaint.setShader(arcPaints.sweepGradient);

		// Float division gives the fraction; e.g. 25 of 100 sweeps 90 degrees, a quarter turn
		// clockwise from the top.
		float sweepAngle = 360F * ((float) mainProgress / (float) maxProgress);
		canvas.drawArc(arcPaints.arcBounds, arcPaints.startAngle, sweepAngle, arcPaints.filled, arcPaints.fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a square of the device_scan_radius_width dimension; resolveSize caps it under
		// AT_MOST and replaces it under EXACTLY.
		int size = getResources().getDimensionPixelSize(R.dimen.device_scan_radius_width);
		int width = resolveSize(size, widthMeasureSpec);
		int height = resolveSize(size, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// onDraw depends on these bounds; until the first size change the rectangle is empty and
		// the arc draws nothing.
		arcPaints.updateBounds(w, h);
	}

	/**
	 * Values are clamped before the redraw; e.g. 150 with a max of 100 becomes 100, and -5 becomes
	 * 0.
	 */
	public synchronized void setMainProgress(int progress) {
		mainProgress = progress;
		if (mainProgress < 0)
			mainProgress = 0;
		if (mainProgress > maxProgress)
			mainProgress = maxProgress;
		invalidate();
	}

	public synchronized void setSubProgress(int progress) {
		subProgress = progress;
		if (subProgress < 0)
			subProgress = 0;
		if (subProgress > maxProgress)
			subProgress = maxProgress;
		invalidate();
	}

}
