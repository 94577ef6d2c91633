package com.pelsavio.optimizer.policy;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;

/**
 * Turns mobile data back on.
 */
public class DataOffTask extends PolicyTask {

	public DataOffTask(Context context) {
		super(context);
	}

	@Override
	public void apply() {
		if (!NetworkHelper.isMobileDataEnabled(context)) {
			NetworkHelper.setMobileDataEnabled(context, true);
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.mobileDataKey, OptimizeSettings.ItemState.stopped);
	}
}
