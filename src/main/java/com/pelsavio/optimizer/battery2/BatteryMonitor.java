package com.pelsavio.optimizer.battery2;

import android.content.Context;

import com.pelsavio.optimizer.battery.BatteryModel;

/**
 * Battery and memory state for the System Tuner card. The dashboard reads the memory values
 * under their own names.
 */
public abstract class BatteryMonitor {
	private static BatteryMonitor instance;
	private static Context appContext;

	public static synchronized BatteryMonitor getInstance(Context context) {
		if (instance == null) {
			appContext = context.getApplicationContext();
			instance = new BatteryInfoProvider(appContext);
		}
		return instance;
	}

	public abstract int getBatteryLevel();

	public abstract void addListener(SystemTunerListener listener);

	public abstract void removeListener(SystemTunerListener listener);

	public abstract long getRemainingTimeMillis();

	public abstract boolean isCharging();

	public abstract long getChargeTimeMillis();

	public abstract boolean isFullyCharged();

	public abstract boolean isPowerConnected();

	public abstract int getMemoryUsagePercent();

	public abstract long getUsedMemoryBytes();

	public abstract long getTotalMemoryBytes();

	public int getUsedMemoryPercent() {
		return getMemoryUsagePercent();
	}

	public long getTotalMemory() {
		return getTotalMemoryBytes();
	}

	public long getAvailableMemory() {
		return getTotalMemoryBytes() - getUsedMemoryBytes();
	}

	public long getChargeTime() {
		return getChargeTimeMillis();
	}

	public long getRemainingTime() {
		return getRemainingTimeMillis();
	}

	/** The battery is below the alert threshold. */
	public boolean isHighlighted() {
		return BatteryModel.getInstance(appContext).isOptimizerActive();
	}
}
