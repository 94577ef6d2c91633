package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app lock's 3x3 pattern grid. Dragging across the dots joins them; on release the pattern
 * is reported as the digits of the dots in order (0 top left to 8 bottom right), e.g. "0125".
 */
public class PatternView extends View {

	public interface OnCompleteListener {
		void onComplete(String pattern);
	}

	private final StringBuilder pattern = new StringBuilder();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnCompleteListener listener;
	private boolean error;
	private float touchX = -1, touchY = -1;

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	public void clearPattern() {
		pattern.setLength(0);
		error = false;
		touchX = touchY = -1;
		invalidate();
	}

	// Keeps the drawn pattern on screen, marked wrong.
	public void showError() {
		error = true;
		touchX = touchY = -1;
		invalidate();
	}

	public void showWrongPattern() { showError(); }

	public void resetPattern() { showError(); }

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int cell) {
		return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
	}

	private float centerY(int cell) {
		return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
	}

	// The dot within a third of a cell of the point, or -1.
	private int cellAt(float x, float y) {
		for (int cell = 0; cell < 9; cell++) {
			if (Math.hypot(x - centerX(cell), y - centerY(cell)) < cellSize() / 3) {
				return cell;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			// fall through
		case MotionEvent.ACTION_MOVE:
			int cell = cellAt(event.getX(), event.getY());
			if (cell >= 0 && pattern.indexOf(String.valueOf(cell)) < 0) {
				pattern.append(cell);
			}
			touchX = event.getX();
			touchY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			touchX = touchY = -1;
			invalidate();
			if (pattern.length() > 0 && listener != null) {
				listener.onComplete(pattern.toString());
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineColor = error ? Color.rgb(0xd3, 0x2f, 0x2f) : Color.rgb(0x19, 0x76, 0xd2);
		paint.setColor(lineColor);
		for (int i = 1; i < pattern.length(); i++) {
			int from = pattern.charAt(i - 1) - '0';
			int to = pattern.charAt(i) - '0';
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
		}
		if (pattern.length() > 0 && touchX >= 0) {
			int last = pattern.charAt(pattern.length() - 1) - '0';
			canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
		}
		for (int cell = 0; cell < 9; cell++) {
			boolean on = pattern.indexOf(String.valueOf(cell)) >= 0;
			paint.setColor(on ? lineColor : Color.GRAY);
			canvas.drawCircle(centerX(cell), centerY(cell), cellSize() / (on ? 6 : 10), paint);
		}
	}
}
