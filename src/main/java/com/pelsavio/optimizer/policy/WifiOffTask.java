package com.pelsavio.optimizer.policy;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;

/**
 * Turns Bluetooth back on.
 */
public class WifiOffTask extends PolicyTask {

	public WifiOffTask(Context context) {
		super(context);
	}

	@Override
	public void apply() {
		if (!NetworkHelper.isBluetoothOn()) {
			NetworkHelper.enableBluetooth();
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.bluetoothKey, OptimizeSettings.ItemState.stopped);
	}
}
