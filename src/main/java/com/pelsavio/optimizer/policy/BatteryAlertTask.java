package com.pelsavio.optimizer.policy;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;

/**
 * The smart optimizer: stops background apps.
 */
public class BatteryAlertTask extends PolicyTask {

	public BatteryAlertTask(Context context) {
		super(context);
	}

	@Override
	public void apply() {
		NetworkHelper.getUiCount(context);
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.killAppKey, OptimizeSettings.ItemState.executed);
	}
}
