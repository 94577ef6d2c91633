package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.policy.OptimizeSettings;

public class WifiTask extends EstimateTask {

	public WifiTask(Context context, AppDetail detail) {
		super(context, detail);
	}

	@Override
	public boolean isApplied() {
		return NetworkHelper.isWifiEnabled(context);
	}

	@Override
	public void apply() {
		if (!NetworkHelper.isWifiEnabled(context)) {
			NetworkHelper.enableWifi(context);
			adjustment = -1;
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.wifiKey, OptimizeSettings.ItemState.stopped);
	}
}
