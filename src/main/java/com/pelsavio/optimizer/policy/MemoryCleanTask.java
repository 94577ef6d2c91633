package com.pelsavio.optimizer.policy;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;

/**
 * Turns Bluetooth off.
 */
public class MemoryCleanTask extends PolicyTask {

	public MemoryCleanTask(Context context) {
		super(context);
	}

	@Override
	public void apply() {
		if (NetworkHelper.isBluetoothOn()) {
			NetworkHelper.disableBluetooth();
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.bluetoothKey, OptimizeSettings.ItemState.started);
	}
}
