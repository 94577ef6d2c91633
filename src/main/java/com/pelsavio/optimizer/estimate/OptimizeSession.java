package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.AlertBase;
import com.pelsavio.optimizer.alert.Snapshot;
import com.pelsavio.optimizer.config.AutoActivateSettings;
import com.pelsavio.optimizer.config.PollingSource;

/**
 * One "Just a phone" session: activate turns off what the settings name and records it in the
 * connectivity, so turning the mode off can give exactly that back.
 */
public class OptimizeSession {
	private final Context context;
	private final Connectivity connectivity;
	private AutoActivateSettings settings;
	private AlertBase alert;

	public OptimizeSession(Context context, Connectivity connectivity) {
		this.context = context;
		this.connectivity = connectivity;
	}

	public void setAutoActivateSettings(AutoActivateSettings settings) {
		this.settings = settings;
	}

	private PollingSource newAlert(Snapshot snapshot) {
		PollingSource source = new PollingSource(context, snapshot) {
			@Override
			public void apply() {
				connectivity.setMobileDataEnabled(shouldApplyMobile());
				connectivity.setWifiEnabled(shouldApplyWifi());
				connectivity.setBluetoothEnabled(shouldApplyBluetooth());
				connectivity.setAutoSyncEnabled(shouldApplyAutoSync());
				super.apply();
			}
		};
		source.setSettings(settings);
		return source;
	}

	/** After a restart with the mode on: nothing is switched again. */
	public void resume() {
		alert = newAlert(new Snapshot());
	}

	public Snapshot activate() {
		Snapshot snapshot = new Snapshot();
		alert = newAlert(snapshot);
		alert.execute();
		return snapshot;
	}

	/** The alert stays for the restore tasks, which read its adjustment. */
	public void deactivate() {
	}

	public AlertBase getAlert() {
		return alert;
	}
}
