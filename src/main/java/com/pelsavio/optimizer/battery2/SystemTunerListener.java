package com.pelsavio.optimizer.battery2;

public interface SystemTunerListener {
	void onBatteryUpdate();
}
