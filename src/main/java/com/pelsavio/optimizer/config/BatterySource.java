/*
 * Watches battery broadcasts and marks the source suspended, which callbacks see as started, when
 * the level falls below a threshold; it clears that once the level recovers. onStart() registers a
 * receiver and waits briefly for its first broadcast, and onStop() unregisters it.
 */
package com.pelsavio.optimizer.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.feature.FeatureGate;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BatterySource extends BaseSource {
	private volatile int batteryLevel;
	private boolean wasLowBattery;
	private volatile int threshold;
	private volatile boolean receiverActive = true;
	private volatile boolean waitingForUpdate = false;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		private int readLevel(Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return 0;

			int level = bundle.getInt("level", 0);
			int scale = bundle.getInt("scale", 0);

			// Converts level to a percentage: level 45 of scale 50 gives 90. For one device check
			// on older builds the result is in tenths instead, and a zero scale returns level
			// unchanged.
			if (scale != 0) {
				if (Build.DEVICE.equalsIgnoreCase("SCH-i909")
						&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO
						&& !Build.VERSION.RELEASE.equals("2.2.2"))
					return (int) (level * 10.0F / scale);
				return (int) (level * 100.0F / scale);
			}
			return (int) (level * 100.0F / 100.0F);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
				return;

			if (!FeatureGate.isEnabled(context, FeatureGate.FeatureType.OPTIMIZER)) {
				return;
			}

			int level = readLevel(intent);
			// Only real changes are handled, but every broadcast still releases a waiting
			// onStart().
			if (level != batteryLevel) {
				setLevel(level);
				onLevelChanged(level);
			}
			signalUpdate();
		}
	};
	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();

	public BatterySource(Context context) {
		super(context);
	}

	protected void onLevelChanged(int level) {
		if (idle) {
			return;
		}
		boolean changed = false;
		boolean disabled = false;
		synchronized (this) {
			// With threshold 20, a reading of 15 suspends the source and notifies started. A later
			// 25 clears the suspension and notifies stopped, while 25 with no suspension changes
			// nothing.
			if (level < threshold && !suspended && !wasLowBattery) {
				changed = true;
				suspended = true;
			} else if (level >= threshold) {
				changed = true;
				if (suspended) {
					suspended = false;
				} else {
					changed = false;
				}
				wasLowBattery = false;
			}
			disabled = suspended;
		}
		if (changed) {
			if (disabled) {
				notifyStarted();
			} else {
				notifyStopped();
			}
		}
	}

	public void setThreshold(int threshold) {
		synchronized (this) {
			this.threshold = threshold;
		}
		update();
	}

	@Override
	protected void onStart(boolean enabled) {
		synchronized (this) {
			if (!running && canRun()) {
				running = true;
				// Set to -1 so a first non-negative reading counts as a change.
				batteryLevel = -1;
				if (enabled) {
					suspended = false;
				}
				// When the source is started already enabled, wasLowBattery stops a low reading
				// from suspending again until the level recovers or onRun() clears it.
				wasLowBattery = enabled;
				receiverActive = true;
				waitingForUpdate = false;

				IntentFilter filter = new IntentFilter(
						Intent.ACTION_BATTERY_CHANGED);
				context.registerReceiver(receiver, filter);
			}
		}
		if (running) {
			waitForUpdate();
		}
	}

	synchronized void setLevel(int level) {
		batteryLevel = level;
	}

	@Override
	protected void onRun() {
		// Clearing the flag first lets a still-low stored level suspend the source again.
		wasLowBattery = false;
		onLevelChanged(batteryLevel);
	}

	@Override
	protected boolean canRun() {
		return threshold > 0;
	}

	@Override
	protected synchronized void onStop() {
		if (running) {
			context.unregisterReceiver(receiver);
			running = false;
		}
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public String getName() {
		return "battery";
	}

	// Waits up to 200 ms for the first battery broadcast after registering the receiver.
	void waitForUpdate() {
		try {
			lock.lock();
			// receiverActive is false once a broadcast has arrived, so no wait happens then.
			// Otherwise the call returns on a signal or after the timeout.
			if (receiverActive) {
				waitingForUpdate = true;
				condition.await(200, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}
	}

	void signalUpdate() {
		lock.lock();
		if (receiverActive && waitingForUpdate) {
			condition.signal();
			waitingForUpdate = false;
		}
		// Later broadcasts no longer signal until onStart() re-arms the flag.
		receiverActive = false;
		lock.unlock();
	}
}
