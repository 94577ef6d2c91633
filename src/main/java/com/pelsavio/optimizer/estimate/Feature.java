package com.pelsavio.optimizer.estimate;

public enum Feature {
	MOBILEDATA, WIFI, BLUETOOTH, AUTOSYNC
}
