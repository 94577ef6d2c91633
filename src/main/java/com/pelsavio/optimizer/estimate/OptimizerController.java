/*
 * Keeps the optimizer's on/off flag in step with the connectivity record, switches the device and
 * session between active and inactive, and informs state listeners on each change. The flag starts
 * as read from connectivity. activate() enables and hands back the session's snapshot, while
 * deactivate() disables, winds the session down and runs a TaskRunner whose AppDetail it returns.
 * Feature toggles and queries pass straight through to the shared connectivity record.
 */
package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.Snapshot;
import com.pelsavio.optimizer.config.AutoActivateSettings;
import com.pelsavio.optimizer.config.OptimizerConfig;
import com.pelsavio.optimizer.config.OptimizerConfig.SourceHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the config source's host, switching the optimizer on or off for it. begin() must run
 * before start(), activate(), deactivate() or setAutoActivateSettings(), since init() creates the
 * session they use.
 */
public class OptimizerController implements SourceHost {
	Context context;
	private final Connectivity connectivity;
	private OptimizeSession session;
	private volatile boolean enabled;
	private OptimizerConfig config;
	private AutoActivateSettings state;
	private volatile boolean started = false;

	private List<StateListener> listeners = new ArrayList<StateListener>();

	public OptimizerController(Context context, OptimizerConfig config) {
		this.context = context;
		connectivity = new Connectivity();
		enabled = connectivity.isEnabled();
		this.config = config;
	}

	private void prepareDevice() {
		ServiceHelper.enableOptimizer(context);
	}

	private void restoreDevice() {
		ServiceHelper.disableOptimizer(context);
	}

	private void init() {
		state = new AutoActivateSettings(context);
		session = new OptimizeSession(context, connectivity);
		session.setAutoActivateSettings(state);
		// Registered last, so the config only reaches this host once state and session exist.
		config.setHost(this);
	}

	public synchronized void start() {
		started = true;
		if (enabled) {
			prepareDevice();
			// Only an already-enabled optimizer prepares the device and resumes its session on
			// start.
			session.resume();
		}
	}

	public void addListener(StateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void setFeatureEnabled(Feature feature, boolean enabled) {
		// Feature values without a case are ignored here and read as false in isFeatureEnabled().
		switch (feature) {
		case MOBILEDATA:
			connectivity.setMobileDataEnabled(enabled);
			break;
		case WIFI:
			connectivity.setWifiEnabled(enabled);
			break;
		case BLUETOOTH:
			connectivity.setBluetoothEnabled(enabled);
			break;
		case AUTOSYNC:
			connectivity.setAutoSyncEnabled(enabled);
			break;
		}
	}

	@Override
	public void setAutoActivateSettings(AutoActivateSettings settings) {
		state = settings;
		session.setAutoActivateSettings(settings);
	}

	protected void setEnabled(boolean enabled) {
		// Listeners are called only on a real change, after connectivity has recorded it.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			connectivity.setEnabled(enabled);

			synchronized (listeners) {
				for (StateListener listener : listeners) {
					listener.onStateChanged(enabled);
				}
			}
		}
	}

	@Override
	public boolean isFeatureEnabled(Feature feature) {
		boolean result = false;
		switch (feature) {
		case MOBILEDATA:
			result = connectivity.isMobileDataEnabled();
			break;
		case WIFI:
			result = connectivity.isWifiEnabled();
			break;
		case BLUETOOTH:
			result = connectivity.isBluetoothEnabled();
			break;
		case AUTOSYNC:
			result = connectivity.isAutoSyncEnabled();
			break;
		}
		return result;
	}

	public synchronized void stop() {
		started = false;
	}

	public void removeListener(StateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void begin() {
		init();
		start();
	}

	public void halt() {
		stop();
	}

	public synchronized Snapshot turnOn() {
		return config.activate();
	}

	public synchronized AppDetail turnOff() {
		return config.deactivate();
	}

	public boolean isWorking() {
		// Reads connectivity directly, whereas isEnabled() returns the cached flag.
		return connectivity.isEnabled();
	}

	@Override
	public AutoActivateSettings getState() {
		return state;
	}

	@Override
	public Snapshot activate() {
		// Returns an empty Snapshot without side effects only when not started and already
		// enabled.
		if (started || !enabled) {
			setEnabled(true);
			prepareDevice();
			return session.activate();
		} else {
			return new Snapshot();
		}
	}

	@Override
	public AppDetail deactivate() {
		// Skipped only when neither started nor enabled. The device is restored before the session
		// winds down and the runner's tasks run.
		if (started || enabled) {
			restoreDevice();
			setEnabled(false);
			session.deactivate();

			// A fresh runner for each call gets the current auto-activate settings, which its
			// setState() requires.
			TaskRunner runner = new TaskRunner(context, connectivity);
			runner.setAutoActivateSettings(state);
			return runner.runAll();
		} else {
			return new AppDetail(connectivity);
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public OptimizeSession getSession() {
		return session;
	}

	public interface StateListener {
		void onStateChanged(boolean enabled);
	}
}
