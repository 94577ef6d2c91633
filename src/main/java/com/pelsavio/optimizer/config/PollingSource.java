/*
 * Turns off mobile data, Bluetooth, Wi-Fi and auto-sync when both the auto-activate settings and
 * the device's current state allow it, and records each such item as started in OptimizeSettings.
 * When an interval is set, a Timer calls the inherited execute() at that period. setSettings()
 * must be called before apply() or reportState(), since every check reads it.
 */
package com.pelsavio.optimizer.config;

import android.content.Context;

import com.pelsavio.optimizer.alert.AlertBase;
import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.alert.Snapshot;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.estimate.OptimizerController;
import com.pelsavio.optimizer.policy.OptimizeSettings;
import com.pelsavio.tmmssuite.feature.FeatureGate;

import java.util.Timer;
import java.util.TimerTask;

public class PollingSource extends AlertBase {
	private class PollTask extends TimerTask {
		@Override
		public void run() {
			execute();
		}
	};

	private Timer timer;
	private int intervalMinutes = 0;
	private AutoActivateSettings settings;

	public PollingSource(Context context, Snapshot stats) {
		super(context, stats);
	}

	protected boolean shouldApplyWifi() {
		// Wi-Fi qualifies only if the setting, the radio and the Wi-Fi reminder are all on.
		return settings.isWifiEnabled() && NetworkHelper.isWifiEnabled(context) && WifiSettings.getInstance().isWifiReminder();
	}
	
	protected boolean shouldApplyMobile() {
		return NetworkHelper.isMobileDataEnabled(context) && settings.isMobileDataEnabled();
	}
	
	protected boolean shouldApplyBluetooth() {
		// Bluetooth is left alone while an audio device is connected.
		return settings.isBluetoothEnabled() && NetworkHelper.isBluetoothOn() && !NetworkHelper.isBluetoothAudioConnected(context);
	}
	
	protected boolean shouldApplyAutoSync() {
		return settings.isAutoSyncEnabled() && NetworkHelper.isMasterSyncEnabled();
	}
	
	protected boolean shouldApplyOptimizer() {
		return settings.isOptimizerEnabled();
	}

	@Override
	public void apply() {
		// Each qualifying item is handled on its own, so one check failing does not stop the
		// others.
		if (FeatureGate.isFeatureEnabled(context, FeatureGate.FeatureType.OPTIMIZER)) {
			if (shouldApplyMobile()) {
				NetworkHelper.setMobileDataEnabled(context, false);
			}
			if (shouldApplyBluetooth()) {
				NetworkHelper.disableBluetooth();
			}
			if (shouldApplyWifi()) { 
				WifiSettings.getInstance().setWifiCloser(6);
				NetworkHelper.disableWifi(context);
			}
			if (shouldApplyAutoSync()) {
				NetworkHelper.disableMasterSync();
			}
			if (shouldApplyOptimizer()) {
				NetworkHelper.getUiCount(context);
			}
		} else {
			// With the optimizer feature gated off, this path goes through the controller's
			// deactivate().
			OptimizerController controller = BatteryModel.getInstance(context)
					.getController();
			controller.turnOff();
		}
	}

	@Override
	public void reportState() {
		// Evaluates the same checks as apply() against the current device state; the kill-app item
		// is marked executed rather than started.
		if (shouldApplyMobile()) {
			OptimizeSettings.getInstance().setState(
				OptimizeSettings.mobileDataKey,
				OptimizeSettings.ItemState.started);
		}
		if (shouldApplyBluetooth()) {
			OptimizeSettings.getInstance().setState(
				OptimizeSettings.bluetoothKey,
				OptimizeSettings.ItemState.started);
		}
		if (shouldApplyWifi()) {
			OptimizeSettings.getInstance().setState(
				OptimizeSettings.wifiKey,
				OptimizeSettings.ItemState.started);
		}
		if (shouldApplyAutoSync()) {
			OptimizeSettings.getInstance().setState(
				OptimizeSettings.autoSyncKey,
				OptimizeSettings.ItemState.started);
		}
		if (shouldApplyOptimizer()) {
			OptimizeSettings.getInstance().setState(
					OptimizeSettings.killAppKey,
					OptimizeSettings.ItemState.executed);
		}
	}

	public void setIntervalMinutes(int intervalMinutes) {
		this.intervalMinutes = intervalMinutes;
	}

	public void setSettings(AutoActivateSettings settings) {
		this.settings = settings;
	}

	private void restartTimer() {
		// An interval of 0 leaves any running timer in place and schedules nothing. Otherwise the
		// old timer is replaced; 15 minutes gives a first delay and a period of 900000 ms.
		if (intervalMinutes != 0) {
			cancelTimer();
			timer = new Timer();
			timer.schedule(new PollTask(), intervalMinutes * 60 * 1000,
					intervalMinutes * 60 * 1000);
		}
	}

	public void startTimer() {
		restartTimer();
	}

	void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public int getPollInterval() {
		// Fixed at 500 ms regardless of intervalMinutes.
		return 500;
	}
}
