/*
 * A FrameLayout that paints over its children while its status is RUNNING. It draws a circular
 * clip filled with a tiled wave bitmap raised to a percent level, centred percent text, a ring and
 * a short grey arc. Each such draw moves the wave sideways. While animating is set, each draw
 * schedules the next one 200 ms later.
 */
package com.pelsavio.optimizer.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.widget.FrameLayout;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class SinkingView extends FrameLayout {

	public enum SinkingState {
		RUNNING, NONE
	}

	/**
	 * Only RUNNING draws the overlay; any other state shows just the children.
	 */
	private SinkingState status;

	private Bitmap waveBitmap, sourceBitmap;
	private int textColor;

	private int percent;
	private int textSize, ringColor, ringWidth, waveSpeed;
	private String suffix;
	private float waveOffset;
	/**
	 * Number of wave bitmap copies drawn side by side.
	 */
	private int waveCount;

	private boolean animating;
	private Paint paint;

	protected SinkingView() {
		super(null);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		Path path = new Path();
		canvas.save();
		path.reset();
		canvas.clipPath(path);
		path.addCircle(w / 2, h / 2, w / 2, Path.Direction.CCW);
		// REPLACE swaps the earlier empty clip for a disc of radius w/2, so all overlay drawing
		// stays inside the circle.
		canvas.clipPath(path, Region.Op.REPLACE);

		if (this.status == SinkingState.RUNNING) {
			// The bitmap is decoded and scaled to the view size only once, and the source is
			// recycled at once.
			if (waveBitmap == null) {
				sourceBitmap = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.wave2);
				waveBitmap = Bitmap.createScaledBitmap(sourceBitmap, getWidth(),
						getHeight(), false);
				sourceBitmap.recycle();
				sourceBitmap = null;
				// Both widths are ints and equal after scaling, so the division gives 1 and
				// ceil(1.5) + 1 gives 3 copies.
				waveCount = (int) Math.ceil(getWidth()
						/ waveBitmap.getWidth() + 0.5) + 1;
			}

			for (int j = 0; j < waveCount; ++j) {
				// Copies start at -bw, 0 and bw, each plus the offset, so the view stays covered
				// as the offset runs from 0 to bw; the top sits at h*(1 - percent/100), e.g. 140
				// for h 200 and 30%.
				canvas.drawBitmap(waveBitmap, (j - 1) * waveBitmap.getWidth()
						+ waveOffset, getHeight() * (1 - percent / 100f), null);
			}
			String offsetText = this.percent + this.suffix;
			paint.setShader(null);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setStyle(Paint.Style.FILL);
			// The text is centred horizontally; a baseline half the text size below the middle
			// roughly centres it vertically.
			canvas.drawText(
					offsetText, (getWidth() - paint
							.measureText(offsetText)) / 2,
					getHeight() / 2 + textSize / 2, paint);

			waveOffset += waveSpeed;

			// Wraps at one bitmap width, where the tiles line up again, so the motion repeats
			// without a jump.
			if (waveOffset >= waveBitmap.getWidth()) {
				waveOffset = 0;
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(ringWidth);
			paint.setAntiAlias(true); // 设置画笔为抗锯齿
			paint.setColor(ringColor); // 设置画笔颜色
			canvas.drawCircle(w / 2, h / 2, w / 2 - 2, paint); // 画出圆环

			// A 40-degree arc from 250 to 290 degrees, drawn 1dp wider than the ring with round
			// caps; both gradient colours are the same grey.
			final RectF oval = new RectF();
			oval.set(0f, 0f, w, h);
			float x = (oval.right - oval.left) / 2f;
			float y = (oval.bottom - oval.top) / 2f;
			int[] gradientColors = new int[]{getResources().getColor(R.color.light_gray),
					getResources().getColor(R.color.light_gray)};
			SweepGradient gradient = new SweepGradient(x, y, gradientColors, null);
			paint.setStrokeWidth(ringWidth + ViewUtil.dpToPx(getContext(), 1.0f));
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setShader(gradient);
			canvas.drawArc(oval, 250, 40, false, paint);

			if (this.animating)
				postInvalidateDelayed(200L);
		}
		// Removes the circular clip set up for the overlay.
		canvas.restore();
	}

	public void setStatus(SinkingState status) {
		this.status = status;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSizeInPixel(int textSize) {
		this.textSize = textSize;
	}
}
