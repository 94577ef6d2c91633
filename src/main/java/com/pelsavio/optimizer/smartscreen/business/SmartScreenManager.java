/*
 * Holds the process-wide smart-screen state and drives the check tasks from onScreenChanged.
 * registerScreenReceiver listens for screen on/off and a custom network action, and
 * resumeIfEnabled calls onScreenChanged(true). onScreenChanged runs ScreenCheckTask when the
 * stored screen timeout is 1. On screen off it sets the timeout to 0, arms SmartScreenJob and,
 * with smart-wifi on, arms the DelayedCheckTask that later starts PeriodicTimerTask. Pause and
 * unregister undo this through reset, which stops the job and timers, clears the auto flags and
 * sets the timeout to 2. The tasks read the suspended flag and the AutoActivateSettings state back
 * through the getters here.
 */
package com.pelsavio.optimizer.smartscreen.business;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.pelsavio.optimizer.config.AutoActivateSettings;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;

public class SmartScreenManager {

	private static SmartScreenManager instance;
	private final int LEVEL_NONE = 0;
	private Context context; 
	private DelayedCheckTask delayedTask;
	private PeriodicTimerTask periodicTask;
	private ScreenCheckTask screenTask;
	private SmartScreenJob job;
	private boolean started = false;
	private boolean suspended = false;
	private SmartScreenReceiver screenReceiver;
	private SmartScreenSettings settings;
	private AutoActivateSettings state = null;
	
	/**
	 * Lazily creates the single instance; the context passed on the first call is kept for its
	 * lifetime, and later ones are ignored.
	 */
	public static synchronized SmartScreenManager getInstance(Context context) {
		if (instance == null) {
			instance = new SmartScreenManager(context);
		}
		return instance;
	}

	private SmartScreenManager(Context context) {
		this.context = context;
		this.settings = SmartScreenSettings.getInstance(context);
	}
	
	public boolean isPowerConnected() {
		if(state == null) {
			return false;
		}
		return state.isPowerConnected();
	}


	public void reset() {
		stopJob();
		resetTasks();
		clearState();
		
		// The timeout value 2 is written only here; 0 comes from the screen-off path and 1 from
		// SmartScreenJob.
		setScreenTimeout(2);
	}

	public void setState(AutoActivateSettings state) {
		this.state = state;
	}

	public boolean isSmartScreenEnabled() {
		return SmartScreenSettings.getInstance(context).isEnabled();
	}

	public void onScreenChanged(boolean onOff) {
		if (onOff) {
			enableNightMode();
		}
		
		// SmartScreenJob sets the timeout to 1 when its alarm fires; seeing that value here runs
		// ScreenCheckTask.
		if (getScreenTimeout() == 1) {
			startScreenTask();
		}

		PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		// Checks the real screen state rather than onOff, so a call with true while the screen is
		// off still arms the job and, if smart-wifi is on, the delayed task.
		if (!pm.isScreenOn()) {
			setScreenTimeout(0);
			startJob();
			if (this.settings.isSmartWifi()) {
				startDelayedTask();
			}
		}
	}

	void clearState() {
		// Applies pending screen policies before the auto flags they read are cleared.
		if (getScreenTimeout() == 1) {
			startScreenTask();
		}
		settings.setAutoData(false);
		settings.setAutoWifi(false);
		settings.setAutoKill(false);
		settings.setAutoOptimize(false);
	}

	public void setScreenTimeout(int type) {
		this.settings.setScreenTimeout(type);
	}

	public void setAutoOptimize(boolean enable) {
		this.settings.setAutoOptimize(enable);
	}

	public void setAutoKill(boolean enable) {
		this.settings.setAutoKill(enable);
	}

	public void setAutoData(boolean enable) {
		this.settings.setAutoData(enable);
	}
	
	public void setAutoWifi(boolean enable) {
		this.settings.setAutoWifi(enable);
	}

	public void setSuspended(boolean flag) {
		this.suspended = flag;
	}
	
	public boolean isAutoOptimize() {
		return this.settings.isAutoOptimize();
	}
	
	public boolean isAutoKill() {
		return this.settings.isAutoKill();
	}
	
	public boolean isAutoData() {
		return this.settings.isAutoData();
	}

	public boolean isAutoWifi() {
		return this.settings.isAutoWifi();
	}
	
	public int getScreenTimeout() {
		return this.settings.getScreenTimeout();
	}


	public void startScreenTask() {
		if (this.screenTask == null) {
			this.screenTask = new ScreenCheckTask(this.context, this);
		}
		this.screenTask.start();
	}

	public void startJob() {
		if (this.job == null) {
			this.job = new SmartScreenJob(this.context, this);
		}
		this.job.start();
	}

	public void stopJob() {
		if (this.job != null) {
			this.job.stop();
			this.job = null;
		}
	}

	public void setSmartWifi(boolean enable) {
		 SmartScreenSettings.getInstance(this.context).setEnabled(enable);
		 SmartScreenSettings.getInstance(this.context).setSmartWifi(enable);
	}

	public void enableNightMode() {
		if (!settings.isSmartWifi()) {
			settings.setSmartWifi(true);
		}
	}

	public void resetTasks() {
		stopDelayedTask();
		stopPeriodicTask();
		this.settings.setSmartWifi(false);
	}

	public void stopDelayedTask() {
		if (this.delayedTask != null) {
			this.delayedTask.stop();
			this.delayedTask = null;
		}
	}

	public void startDelayedTask() {
		if (this.delayedTask == null) {
			this.delayedTask = new DelayedCheckTask(this.context, this);
		}
		this.delayedTask.start();
	}
	/**
	 * Synchronized because DelayedCheckTask calls startPeriodicTask from its Timer thread.
	 */
	public synchronized void stopPeriodicTask() {
		if (this.periodicTask != null) {
			this.periodicTask.stop();
			this.periodicTask = null;
		}
	}

	public synchronized void startPeriodicTask() {
		if (this.periodicTask == null) {
			this.periodicTask = new PeriodicTimerTask(this.context);
		}
		this.periodicTask.start();
	}

	public void resumeIfEnabled() {
		// started keeps resume and pause paired: a second resume does nothing until a pause, and
		// resume also requires the smart-screen setting to be on.
		if (!this.started && this.settings.isEnabled()) {
			this.started = true;
			onScreenChanged(true);
		}
	}
	
	public void pauseIfEnabled() {
		if (this.started) {
			this.started = false;
			reset();
			resetTasks();
		}
	}
	
	public void onResume() {
		resumeIfEnabled();
	}
	
	public void onPause() {
		pauseIfEnabled();
	}

	public void registerScreenReceiver() {
		resumeIfEnabled();
		this.screenReceiver = new SmartScreenReceiver(this.context, this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Also listens for a custom network action; priority 0 is the default ordering.
		filter.addAction("com.pelsavio.mobileutilities.optimizer.smartscreen.OPEN_NETWORK");
		filter.setPriority(0);
		this.context.registerReceiver(this.screenReceiver, filter);
	}

	public void unregisterScreenReceiver() {
		// Pauses first so the timers and the alarm are stopped before the receiver goes away.
		pauseIfEnabled();
		if (this.screenReceiver != null) {
			this.context.unregisterReceiver(this.screenReceiver);
			this.screenReceiver = null;
		}
	}

	public boolean isSuspended() {
		return this.suspended;
	}
	
	public boolean isAutoSaveOn() {
		if(state == null) {
			return false;
		}
		return state.isAutoSaveOn();
	}
	
	public boolean isProximityOn() {
		if(state == null) {
			return false;
		}
		return state.isProximityOn();
	}
}
