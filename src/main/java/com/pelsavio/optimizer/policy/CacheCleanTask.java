package com.pelsavio.optimizer.policy;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;

/**
 * Turns mobile data off.
 */
public class CacheCleanTask extends PolicyTask {

	public CacheCleanTask(Context context) {
		super(context);
	}

	@Override
	public void apply() {
		if (NetworkHelper.isMobileDataEnabled(context)) {
			NetworkHelper.setMobileDataEnabled(context, false);
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.mobileDataKey, OptimizeSettings.ItemState.started);
	}
}
