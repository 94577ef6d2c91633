package com.pelsavio.optimizer.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmspersonal.apac.R;

/**
 * Window over other apps while the force-stop flow opens each app's settings page: progress,
 * current app and a cancel button.
 */
public class BoastOverlay {
	private WindowManager windowManager;
	private LinearLayout root;
	private TextView text;
	private ProgressBar progress;
	private Button button;
	private ProcessKillThread listener;

	public void setListener(ProcessKillThread listener) {
		this.listener = listener;
	}

	public void show(Activity activity) {
		if (root != null) {
			return;
		}
		Context context = activity.getApplicationContext();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xEE000000);
		root.setGravity(Gravity.CENTER);
		text = new TextView(context);
		text.setTextColor(0xFFFFFFFF);
		text.setText(R.string.optimizer_scanning);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		button = new Button(context);
		button.setText(R.string.cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.cancel();
				}
				dismiss();
			}
		});
		root.addView(text);
		root.addView(progress);
		root.addView(button);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		windowManager.addView(root, params);
	}

	/** progress runs from 0 to 1; all is true when every running app is being stopped. */
	public void updateProgress(float value, String current, boolean all) {
		if (root == null) {
			return;
		}
		progress.setProgress((int) (value * 100));
		text.setText(current);
	}

	public void finishStopping(int count, long bytes) {
		if (root == null) {
			return;
		}
		progress.setProgress(100);
		text.setText(count + " / " + MemoryUtil.formatSize(root.getContext(), bytes));
		button.setText(R.string.ok);
		listener = null;
	}

	public void dismiss() {
		if (root != null) {
			try {
				windowManager.removeView(root);
			} catch (Exception e) {
				e.printStackTrace();
			}
			root = null;
		}
	}
}
