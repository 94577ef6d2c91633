package com.pelsavio.optimizer.policy;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;

/**
 * Turns Wi-Fi back on.
 */
public class DisplayTimeoutTask extends PolicyTask {

	public DisplayTimeoutTask(Context context) {
		super(context);
	}

	@Override
	public void apply() {
		if (!NetworkHelper.isWifiEnabled(context)) {
			NetworkHelper.enableWifi(context);
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.wifiKey, OptimizeSettings.ItemState.stopped);
	}
}
