package com.pelsavio.optimizer.estimate;

import com.pelsavio.optimizer.alert.NetworkHelper;

/**
 * Which connections "Just a phone" turned off and can now be given back.
 */
public class ConditionChecker {
	private final Connectivity connectivity;
	private boolean mobileDataSupported;

	public ConditionChecker(Connectivity connectivity) {
		this.connectivity = connectivity;
	}

	public void check() {
		mobileDataSupported = NetworkHelper.isMobileDataSupported();
	}

	public boolean canCloseMobileData() {
		return connectivity.isMobileDataEnabled() && mobileDataSupported;
	}

	public boolean hasMobileDataError() {
		return connectivity.isMobileDataEnabled() && !mobileDataSupported;
	}

	public boolean canCloseWifi() {
		return connectivity.isWifiEnabled();
	}

	public boolean canCloseBluetooth() {
		return connectivity.isBluetoothEnabled();
	}

	public boolean canCloseAutoSync() {
		return connectivity.isAutoSyncEnabled();
	}
}
