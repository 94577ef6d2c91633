/*
 * A FrameLayout that shows used and total memory in two text views and animates a CircleView arc
 * toward a target value. startSweep starts a worker thread that repeatedly posts message 2100 to
 * uiHandler and raises progress by 2 until it reaches maxProgress, then posts 2101. uiHandler
 * passes each message to an optional transHandler. On 2100 it reads memory figures from
 * MemoryUtil, updates the texts and pushes progress to the circle. stop ends the loop, drops both
 * handlers and releases the circle.
 */
package com.pelsavio.optimizer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmspersonal.apac.R;

@SuppressLint("HandlerLeak")
public class CircleProgressMemory extends FrameLayout {

	private float progress;
	/**
	 * Target of a sweep and divisor for the per-step sleep; also passed to the circle as its
	 * colour level.
	 */
	private float maxProgress = 100.0f;

	private TextView mainInfoText, memoryInfoText;
	private CircleView circleView;
	/**
	 * -1 means total memory has not been read yet; the first 2100 message reads it once and caches
	 * it.
	 */
	private long totalMemory = -1;

	private Handler transHandler = null;

	/**
	 * Cleared by stop, or by the worker once progress reaches maxProgress; either one ends the
	 * loop.
	 */
	private boolean running;

	/**
	 * Identifies the current worker, so calling startSweep again makes any older thread leave its
	 * loop.
	 */
	private Thread sweepThread;

	public CircleProgressMemory(Context context) {
		this(context, null);
	}

	public CircleProgressMemory(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public CircleProgressMemory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.optimizer_circle_progress_layout, null);
		addView(v);
		circleView = (CircleView) v.findViewById(R.id.circleview_memory);
		mainInfoText = (TextView) v.findViewById(R.id.tv_memory_info_main);
		memoryInfoText = (TextView) v.findViewById(R.id.tv_memory_info_1);
	}

	/**
	 * uiHandler stays null afterwards, so a later startSweep or setProgress updates nothing on screen.
	 */
	public void stop() {
		running = false;

		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
		}

		transHandler = null;

		circleView.release();
	}

	public void startSweep(float maxp) {
		synchronized (this) {
			progress = 0;
			running = true;
			// The target is truncated to a whole number, e.g. 75.8 becomes 75.
			maxProgress = (int) maxp;
			sweepThread = new Thread(progressRunnable);
			sweepThread.start();
		}
	}

	/**
	 * Sets both value and maximum to p, so the circle shows p with colour level p in one update,
	 * with no animation.
	 */
	public void setProgress(float p) {
		progress = p;
		maxProgress = p;
		if (uiHandler != null)
		{
			uiHandler.sendEmptyMessage(2100);
		}

	}

	public void setTransHandler(Handler transHandler) {
		this.transHandler = transHandler;
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the view.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (transHandler != null) {
				transHandler.dispatchMessage(msg);
			}

			if (msg.what == 2100) {
				Context context = getContext();

				if (totalMemory < 0) {
					totalMemory = MemoryUtil.getTotalMemory();

					MemoryUtil.SizeText sizeText = MemoryUtil.formatSizeText(
							context, totalMemory);
					memoryInfoText.setText(context
							.getString(R.string.system_tuner_activity_main_text_total)
							+ " " + sizeText.toString());
				}

				long availableMem = MemoryUtil.getAvailableMemory(context);

				// Used memory is total minus available.
				MemoryUtil.SizeText sizeText = MemoryUtil.formatSizeText(
						context, totalMemory - availableMem);

				mainInfoText.setText(sizeText.toString());
				circleView.updateProgress((int) progress, (int) maxProgress);
			}
		}
	};

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (uiHandler != null) {
				uiHandler.sendEmptyMessage(2100);
			}
			// Milliseconds per step of 2; with maxProgress 60 that is 20 ms, so about 30 steps
			// take about 600 ms.
			float totTime = 1200.0f / maxProgress;
			while (running) {
				synchronized (CircleProgressMemory.this) {
					if (Thread.currentThread() != sweepThread) {
						break;
					}
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(2100);
					}
					// Checked before the increment, so the pass that finds the target sends a last
					// 2100 followed by 2101.
					if (progress >= maxProgress) {
						running = false;
						if (uiHandler != null) {
							uiHandler.sendEmptyMessage(2101);
						}
					}
					progress += 2;
					// Clamps odd targets: with a maximum of 75, 74 + 2 becomes 75, so the last
					// frame shows exactly the target.
					if (progress > maxProgress) {
						progress = maxProgress;
					}
				}
				// The sleep is outside the lock, so startSweep can take it between steps.
				try {
					Thread.sleep((long) totTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

}
