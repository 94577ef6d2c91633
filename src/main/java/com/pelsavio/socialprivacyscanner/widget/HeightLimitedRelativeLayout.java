/*
 * Clamps the height a parent offers into a configured range before a RelativeLayout measures its
 * children, keeping the parent's measure mode.
 */
package com.pelsavio.socialprivacyscanner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelsavio.tmmspersonal.apac.R;

/**
 * This class represents a relative layout, whose height stays between the minimum height and the maximum height.
 */
public class HeightLimitedRelativeLayout extends RelativeLayout {
	private int mMinHeight;
	private int mMaxHeight;

	public HeightLimitedRelativeLayout(Context context) {
		this(context, null);
	}

	public HeightLimitedRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public HeightLimitedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeightLimitedRelativeLayout);
		// Either one defaults to 200 px when unset.
		mMinHeight = typedArray.getDimensionPixelOffset(R.styleable.HeightLimitedRelativeLayout_hl_minHeight, 200);
		mMaxHeight = typedArray.getDimensionPixelOffset(R.styleable.HeightLimitedRelativeLayout_hl_maxHeight, 200);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		// Max is applied first, so min wins if it exceeds max. With min 100 and max 300, an
		// offered 500 becomes 300 and an offered 50 becomes 100.
		int newHeight = Math.max((Math.min(height, mMaxHeight)), mMinHeight);
		// Only the size changes, so under an EXACTLY spec the layout takes the clamped size, and
		// under AT_MOST the clamped size becomes the new limit.
		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, mode);
		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}
}
