/*
 * Runs a repeating check on a Timer whose delay and period both come from the periodic-interval
 * setting in minutes. Each run does nothing unless the smart-screen and smart-wifi settings are
 * on. Otherwise it starts policy tasks under the shared settings lock, picking fewer of them while
 * the manager is suspended, and then restarts the manager's PeriodicTimerTask.
 */
package com.pelsavio.optimizer.smartscreen.business;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.policy.BatteryAlertTask;
import com.pelsavio.optimizer.policy.DataOffTask;
import com.pelsavio.optimizer.policy.DisplayTimeoutTask;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedCheckTask {
	private static final String TAG = "f";

	private Context context;
	private SmartScreenSettings settings;

	private Timer timer;
	private TimerTask task;
	private SmartScreenManager manager;
	private boolean done = false;


	public DelayedCheckTask(Context context, SmartScreenManager manager) {
		this.context = context;
		this.manager = manager;
		this.settings = SmartScreenSettings.getInstance(this.context);
	}
	
	public void start() {	
		
		// Cancels any earlier timer so repeated start calls never leave two timers running.
		stop();
		
		this.task = new TimerTask() {
			public void run() {
				
				if (!settings.isEnabled()) {
					return;
				}

				if (!settings.isSmartWifi()) {
					return;
				}

				synchronized (SmartScreenSettings.lock) {
					if (manager.isSuspended())
					{
						// While suspended, the display policy runs only when auto-save is off or
						// the wifi reminder is off, and the power policy only when proximity is
						// off; the battery check is skipped.
						if (!manager.isAutoSaveOn() || !WifiSettings.getInstance().isWifiReminder()) {
							runDisplayCheck();
						}
						if (!manager.isProximityOn()) {
							runPowerCheck();
						}
						
					}
					else
					{
						runDisplayCheck();
						runPowerCheck();
						runBatteryCheck();
					}
				}
				
				//start repeat task
				manager.startPeriodicTask();
				
				done = true;
			}
		};

		this.timer = new Timer();
		int time =  SmartScreenSettings.getInstance(context).getPeriodicInterval();
		// Minutes to milliseconds: an interval of 15 gives a first run and a period of 900000 ms.
		// Timer rejects a period of zero or less.
		this.timer.schedule(task, time * 60 * 1000, time * 60 * 1000);
	}

	
	protected void runBatteryCheck() {
		//smart optimizer
		if (settings.isAutoOptimize()) {
			new BatteryAlertTask(this.context).start();
		}
	}

	
	protected void runPowerCheck() {
		if (NetworkHelper.isMobileDataSupported() && this.settings.isAutoWifi()) {
			new DataOffTask(this.context).start();
		}
	}


	protected void runDisplayCheck() {
		// auto data
		if (settings.isAutoData()) {
			new DisplayTimeoutTask(this.context).start();
		}
	}


	public void stop() {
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
