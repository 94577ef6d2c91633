/*
 * Switches mobile data back on and reports the mobile-data item as stopped.
 */
package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.policy.OptimizeSettings;
import com.pelsavio.tmmssuite.core.sys.Logger;

public class MobileDataTask extends EstimateTask {
	private static final String TAG = "m";

	public MobileDataTask(Context context, AppDetail detail) {
		super(context, detail);
	}

	@Override
	public boolean isApplied() {
		// TaskRunner polls this up to ten times, giving an enable that has not yet taken effect
		// time to settle.
		return NetworkHelper.isMobileDataEnabled(context);
	}

	@Override
	public void apply() {
		if (!NetworkHelper.isMobileDataEnabled(context)) {
			// A successful enable marks the detail changed and sets the adjustment to -1; a
			// failure is logged and flagged on the detail instead.
			if (NetworkHelper.setMobileDataEnabled(context, true)) {
				detail.setMobileDataChanged(true);
				adjustment = -1;
			} else {
				Logger.error(TAG, "error in enable 3g.");
				detail.setMobileDataError(true);
			}
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(
				OptimizeSettings.mobileDataKey,
				OptimizeSettings.ItemState.stopped);
	}
}
