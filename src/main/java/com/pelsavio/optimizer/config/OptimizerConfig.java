package com.pelsavio.optimizer.config;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.alert.Snapshot;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.autosaver.AutoSaverSettings;
import com.pelsavio.optimizer.estimate.AppDetail;
import com.pelsavio.optimizer.estimate.Feature;
import com.pelsavio.optimizer.smartscreen.business.SmartScreenManager;
import com.pelsavio.optimizer.smartwifi.business.SmartWifiManager;
import com.pelsavio.optimizer.ui.JAFScheduleWifiReminderActivity;
import com.pelsavio.tmmssuite.feature.FeatureGate;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Turns "Just a phone" on and off by itself (battery threshold, schedule) through its host, and
 * holds the Smart Power Saver's screen and Wi-Fi parts.
 */
public class OptimizerConfig implements ManagerHost, SourceManager.Listener {

	/** What the config asks of the "Just a phone" controller. */
	public interface SourceHost {
		void setFeatureEnabled(Feature feature, boolean enabled);

		boolean isFeatureEnabled(Feature feature);

		void setAutoActivateSettings(AutoActivateSettings settings);

		AutoActivateSettings getState();

		Snapshot activate();

		AppDetail deactivate();

		boolean isEnabled();
	}

	private final Context context;
	private final SettingsStore store;
	private final SourceManager sourceManager;
	private final BatterySource batterySource;
	private SourceHost host;
	private Timer scheduleTimer;

	public OptimizerConfig(Context context) {
		this.context = context;
		store = new SettingsStore(context, "optimizer_config");
		sourceManager = new SourceManager(this);
		sourceManager.setListener(this);
		batterySource = new BatterySource(context);
		sourceManager.addSource(batterySource);
	}

	public void setHost(SourceHost host) {
		this.host = host;
	}

	public void init() {
		applyAutoActivateSettings(getAutoActivateSettings());
		sourceManager.start(true);
		scheduleTimer = new Timer();
		scheduleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Calendar now = Calendar.getInstance();
				checkSchedule(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
			}
		}, 0, 60 * 1000);
		SmartScreenManager.getInstance(context).setState(host.getState());
		SmartScreenManager.getInstance(context).registerScreenReceiver();
		getSmartWifiManager().startReceiver();
	}

	public void release() {
		if (scheduleTimer != null) {
			scheduleTimer.cancel();
			scheduleTimer = null;
		}
		sourceManager.shutdown();
		sourceManager.stopAll();
		SmartScreenManager.getInstance(context).unregisterScreenReceiver();
		getSmartWifiManager().stopReceiver();
	}

	/**
	 * Turns the mode on when the minute enters the schedule window (which may wrap past midnight)
	 * and off when it leaves, if the schedule turned it on. Entering with Wi-Fi connected shows the
	 * Wi-Fi reminder while its setting is on.
	 */
	void checkSchedule(int minuteOfDay) {
		AutoActivateSettings settings = host.getState();
		if (settings == null || !settings.isScheduleEnabled()) {
			return;
		}
		int start = settings.getScheduleStart().minuteOfDay();
		int end = settings.getScheduleEnd().minuteOfDay();
		boolean inside = start <= end ? minuteOfDay >= start && minuteOfDay < end
				: minuteOfDay >= start || minuteOfDay < end;
		if (inside && !host.isEnabled()) {
			if (NetworkHelper.isWifiConnected(context) && WifiSettings.getInstance().isWifiReminder()) {
				context.startActivity(new Intent(context, JAFScheduleWifiReminderActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			setActiveSourceName("schedule");
			host.activate();
		} else if (!inside && host.isEnabled() && "schedule".equals(getActiveSourceName())) {
			setActiveSourceName("");
			host.deactivate();
		}
	}

	private void applyAutoActivateSettings(AutoActivateSettings settings) {
		batterySource.setThreshold(settings.isThresholdEnabled() ? settings.getThreshold() : 0);
	}

	public void saveAutoActivateSettings(AutoActivateSettings settings) {
		host.setAutoActivateSettings(settings);
		applyAutoActivateSettings(settings);
	}

	public AutoActivateSettings getAutoActivateSettings() {
		return new AutoActivateSettings(context);
	}

	public Snapshot activate() {
		return host.activate();
	}

	public AppDetail deactivate() {
		return host.deactivate();
	}

	@Override
	public void onStart() {
		if (!host.isEnabled()) {
			host.activate();
		}
	}

	@Override
	public void onStop() {
		if (host.isEnabled()) {
			host.deactivate();
		}
	}

	/** The optimizer's alerts need a licence unless the setting says otherwise. */
	public OptimizerConfig getNetworkConfig() {
		return this;
	}

	public boolean isLicenseRequired() {
		return store.getBoolean("license_required", true);
	}

	/** The Smart Power Saver is on. */
	public boolean isEnabled() {
		return AutoSaverSettings.getInstance(context).isAutoSaverEnabled();
	}

	public boolean isSmartScreenAllowed() {
		return FeatureGate.isFeatureEnabled(context, FeatureGate.FeatureType.OPTIMIZER_SMART_POWER_SAVER);
	}

	public boolean isSmartWifiAllowed() {
		return FeatureGate.isFeatureEnabled(context, FeatureGate.FeatureType.OPTIMIZER_SMART_POWER_SAVER);
	}

	public void setSmartScreenEnabled(boolean enabled) {
		SmartScreenManager.getInstance(context).setSmartWifi(enabled);
		refreshScreenMode();
	}

	public void setSmartWifiEnabled(boolean enabled) {
		getSmartWifiManager().setSmartWifiEnabled(enabled);
		refreshWifiMode();
	}

	public void refreshScreenMode() {
		SmartScreenManager manager = SmartScreenManager.getInstance(context);
		if (isEnabled() && manager.isSmartScreenEnabled() && isSmartScreenAllowed()) {
			manager.resumeIfEnabled();
		} else {
			manager.pauseIfEnabled();
		}
	}

	public void refreshWifiMode() {
		SmartWifiManager manager = getSmartWifiManager();
		if (isEnabled() && manager.isSmartWifiEnabled() && isSmartWifiAllowed()) {
			manager.startMonitoring();
		} else {
			manager.stopMonitoring();
		}
	}

	public SmartWifiManager getSmartWifiManager() {
		return SmartWifiManager.getInstance(context);
	}

	@Override
	public void setActiveSourceName(String name) {
		store.putString("active_source", name);
		store.save();
	}

	@Override
	public String getActiveSourceName() {
		return store.getString("active_source", "");
	}

	@Override
	public boolean isDataEnabled() {
		return store.getBoolean("data_enabled", false);
	}

	@Override
	public void setDataEnabled(boolean enabled) {
		store.putBoolean("data_enabled", enabled);
		store.save();
	}
}
