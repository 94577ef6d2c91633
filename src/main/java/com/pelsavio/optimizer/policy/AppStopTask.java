package com.pelsavio.optimizer.policy;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;

/**
 * Turns Wi-Fi off and marks it for the smart screen to turn on again (autoData).
 */
public class AppStopTask extends PolicyTask {

	public AppStopTask(Context context) {
		super(context);
	}

	@Override
	public void apply() {
		if (NetworkHelper.isWifiEnabled(context)) {
			NetworkHelper.disableWifi(context);
			SmartScreenSettings.getInstance(context).setAutoData(true);
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.wifiKey, OptimizeSettings.ItemState.started);
	}
}
