/*
 * A composite view that inflates its own layout of point, circle and finger images and keeps the
 * point blinking while attached. On a tap it fades the point out while the circle expands and
 * fades. The listener passed to setOnClickListener is not installed directly. It is stored and
 * called when the hide animation ends, so callers react only after the point has disappeared.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsavio.tmmspersonal.apac.R;

public class BlinkingPointView extends RelativeLayout {

	/**
	 * Child images found in setUpViews; every constructor calls setUpViews, so these are set
	 * before the view is attached.
	 */
	ImageView pointImage = null;
	ImageView circleImage = null;
	ImageView fingerImage = null;
	AlphaAnimation fadeAnimation;
	ScaleAnimation scaleAnimation;
	AnimationSet circleAnimationSet;
	AlphaAnimation blinkAnimation;
	AlphaAnimation hideAnimation;
	/**
	 * The caller's listener, invoked from the hide animation's end callback rather than on the tap
	 * itself.
	 */
	View.OnClickListener clickListener = null;
	
	public BlinkingPointView(Context context) {
		super(context);
		setUpViews();
	}
	public BlinkingPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}
	public BlinkingPointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUpViews();
	}
	
	private void setUpViews() {
		inflate(getContext(), R.layout.blinking_point, this);
		pointImage = (ImageView)findViewById(R.id.blink_point);
		circleImage = (ImageView)findViewById(R.id.blink_circle);
		fingerImage = (ImageView)findViewById(R.id.blink_finger);

		// Once the circle has a size, the finger is offset by half the circle's width and height;
		// the listener removes itself, so this happens only once.
		circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				circleImage.getViewTreeObserver().removeOnPreDrawListener(this);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fingerImage.getLayoutParams();
				if(params == null)
					return true;

				params.leftMargin = circleImage.getWidth()/2;
				params.topMargin = circleImage.getHeight()/2;
				fingerImage.setLayoutParams(params);
				fingerImage.requestLayout();

				return true;
			}
		});

		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setDuration(500);
		// Scales from 0.6 to 2 times around the circle's centre. The set combines this with the
		// fade, shares one interpolator between them and runs both for 500 ms.
		scaleAnimation = new ScaleAnimation(0.6f, 2f, 0.6f, 2f, ScaleAnimation.RELATIVE_TO_SELF, 
				0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		circleAnimationSet = new AnimationSet(true);
		circleAnimationSet.addAnimation(fadeAnimation);
		circleAnimationSet.addAnimation(scaleAnimation);
		circleAnimationSet.setDuration(500);
		
		// Pulses the point between full and 40 percent opacity, reversing without end, each half
		// cycle lasting 500 ms.
		blinkAnimation = new AlphaAnimation(1.0f, 0.4f);
		blinkAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		blinkAnimation.setRepeatCount(AlphaAnimation.INFINITE);
		blinkAnimation.setDuration(500);
		
		hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(500);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			// Leaves the point and finger invisible, and nothing in this view makes them visible
			// again.
			@Override
			public void onAnimationEnd(Animation animation) {
				pointImage.setVisibility(View.INVISIBLE);
				fingerImage.setVisibility(View.INVISIBLE);
				clickListener.onClick(BlinkingPointView.this);
			}
		});
		
	}

	/**
	 * Blinking starts only when the view is attached, and detaching clears both animations so none
	 * keeps running off screen.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		pointImage.startAnimation(blinkAnimation);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		pointImage.clearAnimation();
		circleImage.clearAnimation();
	}
	
	@Override
	public void setOnClickListener(final android.view.View.OnClickListener l) {
		clickListener = l;
		
		// the given listener is called once the hide animation has finished
		super.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap while the hide animation is still running is ignored. Otherwise running
				// animations are cleared first, so a tap starts the fade and the circle from their
				// beginning.
				if (pointImage.getAnimation() == hideAnimation && !hideAnimation.hasEnded())
					return;
				circleImage.clearAnimation();
				pointImage.clearAnimation();
				pointImage.startAnimation(hideAnimation);
				circleImage.startAnimation(circleAnimationSet);
			}
		});
	}

}
