package com.pelsavio.tmmssuite.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Blurred snapshots of views.
 */
public class ViewBlur {

	private static final int SCALE = 8;

	// Draws the view, shrinks the picture eight times and enlarges it back with filtering, which
	// smears every detail over its neighbours.
	public static Bitmap captureBlurred(View view) {
		int width = Math.max(1, view.getWidth());
		int height = Math.max(1, view.getHeight());
		Bitmap full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(full));
		Bitmap small = Bitmap.createScaledBitmap(full, Math.max(1, width / SCALE), Math.max(1, height / SCALE), true);
		full.recycle();
		Bitmap blurred = Bitmap.createScaledBitmap(small, width, height, true);
		small.recycle();
		return blurred;
	}
}
