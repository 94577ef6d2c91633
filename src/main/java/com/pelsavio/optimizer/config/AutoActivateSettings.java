package com.pelsavio.optimizer.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.pelsavio.optimizer.autosaver.AutoSaverSettings;

/**
 * When "Just a phone" turns on by itself (schedule, battery threshold) and what it turns off.
 */
public class AutoActivateSettings {
	private final Context context;
	private final SharedPreferences prefs;

	public AutoActivateSettings(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("jaf_auto_activate", Context.MODE_PRIVATE);
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public boolean isMobileDataEnabled() {
		return isUse3g();
	}

	public boolean isWifiEnabled() {
		return isTurnOffWifi();
	}

	public boolean isBluetoothEnabled() {
		return isTurnOffBluetooth();
	}

	public boolean isAutoSyncEnabled() {
		return prefs.getBoolean("auto_sync", true);
	}

	public boolean isOptimizerEnabled() {
		return isStopApps();
	}

	public boolean isPowerConnected() {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	public boolean isAutoSaveOn() {
		return AutoSaverSettings.getInstance(context).isAutoSaverEnabled();
	}

	/** The proximity sensor is on during a call. */
	public boolean isProximityOn() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean isScheduleEnabled() {
		return prefs.getBoolean("schedule", false);
	}

	public void setScheduleEnabled(boolean enabled) {
		put("schedule", enabled);
	}

	public TimeOfDay getScheduleStart() {
		return new TimeOfDay(prefs.getInt("start_hour", 23), prefs.getInt("start_minute", 0));
	}

	public void setScheduleStart(TimeOfDay time) {
		prefs.edit().putInt("start_hour", time.getHour()).putInt("start_minute", time.getMinute()).apply();
	}

	public TimeOfDay getScheduleEnd() {
		return new TimeOfDay(prefs.getInt("end_hour", 7), prefs.getInt("end_minute", 0));
	}

	public void setScheduleEnd(TimeOfDay time) {
		prefs.edit().putInt("end_hour", time.getHour()).putInt("end_minute", time.getMinute()).apply();
	}

	public boolean isThresholdEnabled() {
		return prefs.getBoolean("threshold_enabled", false);
	}

	public void setThresholdEnabled(boolean enabled) {
		put("threshold_enabled", enabled);
	}

	public int getThreshold() {
		return prefs.getInt("threshold", 20);
	}

	public void setThreshold(int threshold) {
		prefs.edit().putInt("threshold", threshold).apply();
	}

	public boolean isStopApps() {
		return prefs.getBoolean("stop_apps", true);
	}

	public void setStopApps(boolean stop) {
		put("stop_apps", stop);
	}

	public boolean isUse3g() {
		return prefs.getBoolean("use_3g", true);
	}

	public void setUse3g(boolean use) {
		put("use_3g", use);
	}

	public boolean isTurnOffBluetooth() {
		return prefs.getBoolean("turn_off_bluetooth", true);
	}

	public void setTurnOffBluetooth(boolean off) {
		put("turn_off_bluetooth", off);
	}

	public boolean isTurnOffWifi() {
		return prefs.getBoolean("turn_off_wifi", true);
	}

	public void setTurnOffWifi(boolean off) {
		put("turn_off_wifi", off);
	}
}
