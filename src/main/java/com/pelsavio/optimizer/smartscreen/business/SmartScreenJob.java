/*
 * Runs a one-shot check through an AlarmScheduler after the configured job delay. The check is
 * skipped when smart-screen is disabled. Otherwise it updates the auto-wifi and auto-kill settings
 * from the current mobile-data and Bluetooth state under the shared settings lock, and starts
 * cleanup tasks when those flags turn on. It then moves the manager's screen timeout from 0 to 1,
 * so the next onScreenChanged runs ScreenCheckTask.
 */
package com.pelsavio.optimizer.smartscreen.business;

import android.content.Context;

import com.pelsavio.optimizer.autosaver.AutoSaverSettings;
import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.policy.CacheCleanTask;
import com.pelsavio.optimizer.policy.MemoryCleanTask;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;
import com.pelsavio.tmmssuite.core.sys.Logger;

public class SmartScreenJob {
	public static final String TAG = "b";

	private Context context;
	private SmartScreenManager manager;
	private SmartScreenSettings settings;

	private AlarmScheduler alarmScheduler;
	private Runnable checkTask;
	private boolean done = false;

	private boolean isSkipped() {
		return NetworkHelper.isBluetoothAudioConnected(this.context);
	}
	
	public void start() {	
		stop();
		
		this.checkTask = new Runnable() {
			@Override
			public void run() {

				if (!settings.isEnabled()) {
					return;
				}
				
				synchronized (SmartScreenSettings.lock) {
					runPowerCheck();
					runBatteryCheck();
				}
				
				if (manager.getScreenTimeout() == 0) {
					manager.setScreenTimeout(1);
				}
				
				done = true;
			}
		};

		this.alarmScheduler = new AlarmScheduler(this.context);
		int time =  SmartScreenSettings.getInstance(this.context).getJobDelayMinutes();
		// Minutes to seconds for the scheduler: a delay of 10 gives an alarm 600 seconds ahead.
		this.alarmScheduler.schedule(this.checkTask, time * 60);
	}

	public SmartScreenJob(Context context, SmartScreenManager manager) {
		this.context = context;
		this.manager = manager;
		this.settings = SmartScreenSettings.getInstance(this.context);
	}
	
	protected void runBatteryCheck() {		
		// Auto-kill turns on only when Bluetooth is on and no Bluetooth audio device is connected;
		// any other case clears it.
		if (NetworkHelper.isBluetoothOn() && !isSkipped()) {
			settings.setAutoKill(true);
			new MemoryCleanTask(this.context).start();
		} else {
			settings.setAutoKill(false);
		}
	}

	protected void runPowerCheck() {
		
		// When the keep-mobile-data option is set, auto-wifi is left unchanged.
		if (AutoSaverSettings.getInstance(this.context).isMobileDataKeepEnabled()) {
			return;
		}
		
		if (NetworkHelper.isMobileDataSupported()) {
			if (NetworkHelper.isMobileDataEnabled(this.context)) {
				settings.setAutoWifi(true);
				new CacheCleanTask(this.context).start();
			} else {
				settings.setAutoWifi(false);
			}
		}
	}

	public void stop() {
		this.done = false;
		try {
			if (this.checkTask != null) {
				this.checkTask = null;
			}
			if (this.alarmScheduler != null) {
				this.alarmScheduler.cancel();
				this.alarmScheduler = null;
			}
		} catch (Exception e) {
			Logger.log(TAG, "stopLastUnfinishedTask exception:" + e.getMessage());
		}
	}
}
