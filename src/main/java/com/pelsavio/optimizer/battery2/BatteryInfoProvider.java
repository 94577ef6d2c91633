/*
 * Implements BatteryMonitor by reading battery figures from the BatteryModel singleton and memory
 * figures from MemoryUtil on each call. The constructor registers batteryListener with
 * BatteryModel. Each battery state change is passed on to the registered SystemTunerListeners as
 * onBatteryUpdate, while time-estimate and remaining-time callbacks are ignored.
 */
package com.pelsavio.optimizer.battery2;

import android.content.Context;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.batterystatus.business.BatteryInfoManager;
import com.pelsavio.optimizer.batterystatus.business.BatteryState;
import com.pelsavio.optimizer.batterystatus.business.BatteryTimeEstimate;
import com.pelsavio.optimizer.settings.text.MemoryUtil;

import java.util.ArrayList;
import java.util.List;

class BatteryInfoProvider extends BatteryMonitor {
	Context context;
	/**
	 * addListener keeps this free of duplicates, so each listener is called once per state change.
	 */
	List<SystemTunerListener> listeners = new ArrayList<SystemTunerListener>();
	
	public BatteryInfoProvider(Context ctx){
		context = ctx;
		BatteryModel.getInstance(context).addBatteryChangeListener(batteryListener);
	}

	private void notifyListeners() {
		for(SystemTunerListener l : listeners)
			l.onBatteryUpdate();
	}

	/**
	 * Battery state change callback.
	 */
	BatteryInfoManager.BatteryChangeListener batteryListener = new BatteryInfoManager.BatteryChangeListener() {

		@Override
		public void onStateChanged(BatteryState state) {
			notifyListeners();
		}

		@Override
		public void onTimeEstimateChanged(BatteryTimeEstimate info) {

		}

		@Override
		public void onRemainingTimeChanged(long millis) {
		}
	};

	@Override
	public int getBatteryLevel() {
		BatteryState bs = BatteryModel.getInstance(context).getBatteryState();
		// A missing battery state reads as level 0.
		return bs != null ? bs.getLevel() : 0;
	}

	@Override
	public void addListener(SystemTunerListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public long getRemainingTimeMillis() {
		return BatteryModel.getInstance(context).getBatteryLifeMillis();
	}

	@Override
	public void removeListener(SystemTunerListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	@Override
	public boolean isCharging() {
		BatteryState bs = BatteryModel.getInstance(context).getBatteryState();
		return bs != null ? bs.isCharging() : false;
	}

	@Override
	public long getChargeTimeMillis() {
		return BatteryModel.getInstance(context).getChargingMillis();
	}

	@Override
	public boolean isFullyCharged() {
		// Counts as full only while charging at exactly 100; a battery at 100 that is not charging
		// returns false.
		return isCharging() && getBatteryLevel()==100;
	}

	@Override
	public boolean isPowerConnected() {
		return BatteryModel.getInstance(context).getController().getState().isPowerConnected();
	}

	@Override
	public int getMemoryUsagePercent() {
		// A zero or negative total returns 0, so the division below never sees a zero total.
		if (getTotalMemoryBytes() > 0) {
			long used = getUsedMemoryBytes();
			long total = getTotalMemoryBytes();
			// Truncates toward zero: used 1500 of total 4000 gives 37 (37.5).
			int percent = (int) Math.abs(((double) used * 1) / total * 100);
			return percent;
		}
		return 0;
	}

	@Override
	public long getUsedMemoryBytes() {
		// Used memory is total minus available, both read from MemoryUtil at call time.
		return MemoryUtil.getTotalMemory() - MemoryUtil.getAvailableMemory(context);
	}

	@Override
	public long getTotalMemoryBytes() {
		return MemoryUtil.getTotalMemory();
	}

}
