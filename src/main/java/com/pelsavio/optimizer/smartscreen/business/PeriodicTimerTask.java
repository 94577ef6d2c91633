/*
 * Runs a follow-up check on a Timer two minutes after start and then every minute, until one run
 * gets past the smart-screen and smart-wifi settings checks. That run applies the network and
 * device policies under the shared settings lock and cancels its own timer. Runs that find either
 * setting off return early and are retried a minute later.
 */
package com.pelsavio.optimizer.smartscreen.business;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.policy.AppStopTask;
import com.pelsavio.optimizer.policy.CacheCleanTask;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimerTask {
	private static final String TAG = "e";
	private Context context;
	private SmartScreenSettings settings;

	private Timer timer;
	private TimerTask task;
	private boolean done = false;
	 
	public PeriodicTimerTask(Context context) {
		this.context = context;
		this.settings = SmartScreenSettings.getInstance(this.context);
	}
	
	/**
	 * Synchronized with stop, so start and stop called from different threads don't interleave.
	 */
	public synchronized void start() {
		stop();

		task = new TimerTask() {
			public void run() {
				try {
					if (!settings.isEnabled()) {
						return;
					}
					
					if (!settings.isSmartWifi()) {
						return;
					}
					
					synchronized (SmartScreenSettings.lock) {
						runNetworkCheck();
						runDeviceCheck();						
					}
					
					done = true;
					if (timer != null) {
						timer.cancel();
					}

				} catch (Exception e) {
					// Catching here keeps an exception from killing the Timer's thread.
					e.printStackTrace();
				}
			}
		};

		this.timer = new Timer();
		this.timer.schedule(task, 1000 * 60 * 2, 1000 * 60);
	}

	protected void runDeviceCheck() {
		if (NetworkHelper.isMobileDataSupported() && this.settings.isAutoWifi()) {
			new CacheCleanTask(this.context).start();
		}
	}
	
	protected void runNetworkCheck() {
		// Sets the wifi closer value to 5 on every run, before the auto-data setting decides
		// whether AppStopTask starts.
		WifiSettings.getInstance().setWifiCloser(5);
		if (this.settings.isAutoData()) {
			new AppStopTask(this.context).start();
		}
	}

	public synchronized void stop() {
		this.done = false;
		try {
			if (this.task != null) {
				this.task.cancel();
				this.task = null;
			}
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
		} catch (Exception e) {
			Logger.log(TAG, "stopLastUnfinishedTask exception:" + e.getMessage());
		}
	}

	
}
