package com.pelsavio.optimizer.estimate;

import com.pelsavio.optimizer.preferences.PreferenceManager2;

/**
 * Whether "Just a phone" is on and which connections it turned off, kept across restarts.
 */
public class Connectivity {

	private static boolean get(String key) {
		return PreferenceManager2.getBoolean("jaf_" + key, false);
	}

	private static void set(String key, boolean value) {
		PreferenceManager2.saveBoolean("jaf_" + key, value);
	}

	public boolean isEnabled() {
		return get("enabled");
	}

	public void setEnabled(boolean enabled) {
		set("enabled", enabled);
	}

	public boolean isMobileDataEnabled() {
		return get("mobile_data");
	}

	public void setMobileDataEnabled(boolean enabled) {
		set("mobile_data", enabled);
	}

	public boolean isWifiEnabled() {
		return get("wifi");
	}

	public void setWifiEnabled(boolean enabled) {
		set("wifi", enabled);
	}

	public boolean isBluetoothEnabled() {
		return get("bluetooth");
	}

	public void setBluetoothEnabled(boolean enabled) {
		set("bluetooth", enabled);
	}

	public boolean isAutoSyncEnabled() {
		return get("auto_sync");
	}

	public void setAutoSyncEnabled(boolean enabled) {
		set("auto_sync", enabled);
	}
}
