/*
 * Applies the screen, data and wifi policies once, synchronously on the caller's thread, whenever
 * the smart-screen setting is on. The choice depends on the manager's suspended flag and its
 * AutoActivateSettings: while suspended each policy has its own guard, otherwise only the data and
 * wifi policies run. Each policy starts its task only when the matching settings flag allows it.
 */
package com.pelsavio.optimizer.smartscreen.business;

import android.content.Context;
import android.os.PowerManager;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.policy.DataOffTask;
import com.pelsavio.optimizer.policy.DisplayTimeoutTask;
import com.pelsavio.optimizer.policy.WifiOffTask;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;
import com.pelsavio.optimizer.smartwifi.business.SmartWifiManager;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;

public class ScreenCheckTask {

	private Context context;
	private boolean done = false;
	private SmartScreenManager manager;
	private SmartScreenSettings settings;
	private SmartWifiManager wifiManager; 
	
	public ScreenCheckTask(Context context, SmartScreenManager manager) {
		this.context = context;
		this.manager = manager;
		this.settings = SmartScreenSettings.getInstance(this.context);
		this.wifiManager =  SmartWifiManager.getInstance(this.context);
	}

	private boolean isDisplayActive() {
		// False whenever ProviderConfig.isFeatureDDisabled is true; otherwise true only if the
		// wifi manager has finished its check and the screen is on.
		if (ProviderConfig.isFeatureDDisabled()) {
			return false;
		}
		PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		return wifiManager.isCheckFinished() && powerManager.isScreenOn();
	}

	public void start() {
		
		if (!settings.isEnabled()) {
			return;
		}
		
		synchronized (SmartScreenSettings.lock) {
			if (this.manager.isSuspended())
			{	
				if (!manager.isAutoSaveOn() || !WifiSettings.getInstance().isWifiReminder()) {
					applyScreenPolicy();
				}
				if (!manager.isProximityOn()) {
					applyDataPolicy();
				}
				// The wifi policy runs here only while power is not connected; with no
				// AutoActivateSettings set, isPowerConnected reads false, so it runs.
				if (!manager.isPowerConnected()) {
					applyWifiPolicy();
				}
			}
			else
			{
				applyDataPolicy();
				applyWifiPolicy();
			}
		}
		
		done = true;
	}

	protected void applyWifiPolicy() {
		if (this.settings.isAutoKill()) {
			new WifiOffTask(this.context).start();
		}
	}

	protected void applyDataPolicy() {
		if (NetworkHelper.isMobileDataSupported() && this.settings.isAutoWifi()) {
			new DataOffTask(this.context).start();
		}
	}

	protected void applyScreenPolicy() {
		// Either condition is enough: the auto-data setting or an active display.
		if (settings.isAutoData() || isDisplayActive()) {
			new DisplayTimeoutTask(this.context).start();
		}
	}
}
