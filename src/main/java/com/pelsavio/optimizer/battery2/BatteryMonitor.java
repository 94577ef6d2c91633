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

	public abstract long getEstimatedTime();

	public abstract boolean isCharging();

	public abstract long getLastUpdateTime();

	public abstract boolean isFullyCharged();

	public abstract boolean isPowerConnected();

	public abstract int getBatteryUsagePercent();

	public abstract long getDrainedTime();

	public abstract long getCurrentTime();

	public int getUsedMemoryPercent() {
		return getBatteryUsagePercent();
	}

	public long getTotalMemory() {
		return getCurrentTime();
	}

	public long getAvailableMemory() {
		return getCurrentTime() - getDrainedTime();
	}

	public long getChargeTime() {
		return getLastUpdateTime();
	}

	public long getRemainingTime() {
		return getEstimatedTime();
	}

	/** The battery is below the alert threshold. */
	public boolean isHighlighted() {
		return BatteryModel.getInstance(appContext).isOptimizerActive();
	}
}
