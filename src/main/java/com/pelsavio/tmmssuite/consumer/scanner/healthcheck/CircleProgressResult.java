/*
 * Shows a health-check verdict from bit flags as a rotating pointer, an emotion face and a
 * progress circle. setScanResult stores the flags and the animation choice, then sends message 0
 * to the handler. The handler picks a rotation step from the highest-priority set bit, rotates the
 * pointer by that step and passes the step to the circle. The face is set at once, or after 400 ms
 * when animated, matching the rotation time.
 */
package com.pelsavio.tmmssuite.consumer.scanner.healthcheck;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelsavio.tmmspersonal.apac.R;

public class CircleProgressResult extends FrameLayout {

	private ImageView emotionView;
	private ImageView pointerView;
	private CircleView circleView;
	private int scanFlags;

	/**
	 * fromAngle stays 0 in this class, so toAngle always equals the step angle.
	 */
	float fromAngle = 0f;
	float toAngle = 0;
	private int step = 0;
	private boolean animated = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Bit 4 outranks 2, and 2 outranks 1: flags 6 give a 1-degree step, flags 1 give
				// 120, and flags 0 give 180, the widest turn.
				if (((scanFlags & 4) != 0)) {
					toAngle = fromAngle + 1;
					step = 1;
				} else if (((scanFlags & 2) != 0)) {

					toAngle = fromAngle + 60;
					step = 60;
				} else if (((scanFlags & 1) != 0)) {
					toAngle = fromAngle + 120;
					step = 120;
				} else {
					toAngle = fromAngle + 180;
					step = 180;
				}
				if (animated) {
					pointerView.startAnimation(createRotateAnimation(fromAngle, toAngle, 400));
				}else{
					// Without animation the pointer jumps to the final angle through a 5 ms
					// rotation that starts and ends there; fill-after keeps it in place.
					pointerView.startAnimation(createRotateAnimation(toAngle, toAngle, 5));
				}

				// The circle gets the same step and animation choice as the pointer.
				circleView.updateProgress(step,animated);
			}
		}
	};

	public CircleProgressResult(Context context) {
		this(context, null, 0);
	}

	public CircleProgressResult(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleProgressResult(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	// step值:180,120,60,1
	private RotateAnimation createRotateAnimation(float fromAngle, float toAngle, int roteSpeed) {
		// Turns about the image centre at constant speed and keeps the end angle once it finishes.
		RotateAnimation rotate = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(roteSpeed);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setFillAfter(true);
		return rotate;
	}

	/**
	 * Uses the same bit priority as the handler, so the face and the pointer angle match.
	 */
	private void setEmotionBackground(int flag) {
		if ((flag & 4) != 0) {
			emotionView.setBackgroundResource(R.drawable.img_emotion_poor);
		} else if (((flag & 2) != 0)) {
			emotionView.setBackgroundResource(R.drawable.img_emotion_fair);
		} else if (((flag & 1) != 0)) {
			emotionView.setBackgroundResource(R.drawable.img_emotion_good);
		} else {
			emotionView.setBackgroundResource(R.drawable.img_emotion_excellent);
		}
	}

	private void initViews(Context context) {
		// Inflated with no parent and then added as this frame's child.
		View view = LayoutInflater.from(context).inflate(R.layout.device_scan_circle_process_result, null);
		addView(view);
		emotionView = (ImageView) view.findViewById(R.id.img_emotion);
		pointerView = (ImageView) view.findViewById(R.id.img_pointer);
		circleView = (CircleView) view.findViewById(R.id.circleview_result);
	}

	/**
	 * The pointer work runs on a later pass of the handler's message loop; the 400 ms delay on the
	 * face equals the animated rotation's duration, so the face changes as the pointer stops.
	 */
	public void setScanResult(final int flags, boolean isAnim) {
		this.scanFlags = flags;
		this.animated = isAnim;
		handler.sendEmptyMessage(0);

		if(animated){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setEmotionBackground(flags);
				}
			}, 400);
		}else {
			setEmotionBackground(flags);
		}

	}

}
