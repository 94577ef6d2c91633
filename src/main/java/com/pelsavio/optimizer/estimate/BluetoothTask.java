package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.policy.OptimizeSettings;

public class BluetoothTask extends EstimateTask {

	public BluetoothTask(Context context, AppDetail detail) {
		super(context, detail);
	}

	@Override
	public boolean isApplied() {
		return NetworkHelper.isBluetoothOn();
	}

	@Override
	public void apply() {
		if (!NetworkHelper.isBluetoothOn()) {
			NetworkHelper.enableBluetooth();
			adjustment = -1;
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.bluetoothKey, OptimizeSettings.ItemState.stopped);
	}
}
