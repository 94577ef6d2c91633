package com.pelsavio.optimizer.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmspersonal.apac.R;

/**
 * The result part of the boost screen: memory freed and apps stopped, with a link to stop more
 * apps (App Freeze).
 */
public class BoastResultPanel {
	private Activity activity;
	private boolean freezeClicked = false;

	public BoastResultPanel(Activity activity) {
		this.activity = activity;
	}

	public void startBoast(long bytes, int count, boolean animate) {
		View body = activity.findViewById(R.id.ly_result_body);
		((TextView) activity.findViewById(R.id.tv_result_freed)).setText(MemoryUtil.formatSize(activity, bytes));
		((TextView) activity.findViewById(R.id.tv_result_count)).setText(String.valueOf(count));
		activity.findViewById(R.id.btn_freeze).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freezeClicked = true;
				RunningAppsActivity.launch(activity, true);
				activity.finish();
			}
		});
		body.setVisibility(View.VISIBLE);
		if (animate) {
			body.setAlpha(0f);
			body.animate().alpha(1f).setDuration(500).start();
		}
	}

	public boolean isFreezeClicked() {
		return freezeClicked;
	}

	public void release() {
		activity = null;
	}
}
