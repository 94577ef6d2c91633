package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ViewIndicator.
 */
public class ViewIndicator extends LinearLayout{
	
	/** The indicator count. */
	private int indicatorCount;
	
	/** The list image view. */
	private List<ImageView> indicators;
	/**
	 * Gap in pixels put before every indicator except the first. Example: 3 indicators give 2
	 * gaps.
	 */
	private int marginLeft = 20;
	
	/**
	 * Instantiates a new view indicator.
	 *
	 * @param context the context
	 */
	public ViewIndicator(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new view indicator.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public ViewIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ViewIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		indicators = new ArrayList<>();
		init();
	}
	
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * Sets the current index.
	 *
	 * @param currentIndex the new current index
	 */
	public void setCurrentIndex(int currentIndex) {
		// Only the indicator at currentIndex gets the current image. An index outside
		// 0..indicatorCount-1 leaves every indicator in the plain state.
		for (int i = 0; i < indicatorCount; i++) {
			(i == currentIndex ? indicators.get(i) : indicators.get(i)).setImageResource((i == currentIndex ? R.drawable.img_paging_current : R.drawable.img_paging));
		}
	}
	
	/**
	 * Sets the count indicator view.
	 *
	 * @param count the new count indicator view
	 */
	public void setIndicatorViewNum(int count) {
		// Rebuilds the indicators from scratch. The old ones are removed, so repeated calls do not
		// stack up, and indicatorCount stays equal to the list size.
		removeAllViews();
		indicators.clear();
	    indicatorCount = count;
	    for (int i = 0; i < count; i++) {
	        ImageView imageView = new ImageView(getContext());
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
	        int resID = R.drawable.img_paging;
	        if (i == 0) {
	        	// A new set always starts with the first indicator as current.
	        	resID = R.drawable.img_paging_current;
	        } else {
	        	layoutParams.leftMargin = marginLeft;
	        }    
	        imageView.setImageResource(resID);
	        indicators.add(imageView);
	        addView(imageView, layoutParams);
	    }
	}

	/**
	 * Applies only to indicators created by the next setIndicatorViewNum call. Existing ones keep
	 * their margin.
	 */
	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}
}
