/*
 * Builds the list of tasks allowed by a ConditionChecker and the auto-activate settings, runs them
 * in order, and waits for each to take effect. It then passes the summed estimate adjustment to
 * the battery model. setAutoActivateSettings() must be called before runAll().
 */
package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.config.AutoActivateSettings;
import com.pelsavio.optimizer.policy.OptimizeSettings;
import com.pelsavio.optimizer.policy.PolicyTask;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskRunner {
	private static final String TAG = "g";

	private final Context context;
	private final Connectivity settingsStore;
	private AutoActivateSettings state;

	public TaskRunner(Context context, Connectivity settingsStore) {
		this.context = context;
		this.settingsStore = settingsStore;
	}

	public AppDetail runAll() {
		AppDetail detail = new AppDetail(settingsStore);
		float adjusted = 0;
		// Each adjustment is read right after execute(), before the polling loop.
		for (PolicyTask task : setState(detail)) {
			task.execute();
			adjusted += task.getAdjustment();
			// Up to ten checks per task; with a 500 ms poll interval, a task that never applies
			// holds the loop for about 5 s.
			for (int i = 0; i < 10; i++) {
				if (task.isApplied()) {
					break;
				}

				try {
					Thread.sleep(task.getPollInterval());
				} catch (InterruptedException e) {
					Logger.info(TAG, "stop JAF mode, sleep is interrupted");
					// Restoring the interrupt flag makes later tasks' sleeps throw at once, so
					// those tasks run without waiting.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		BatteryModel.getInstance(context).getTimeEstimate(adjusted);
		return detail;
	}

	protected List<PolicyTask> setState(AppDetail detail) {
		List<PolicyTask> tasks = new ArrayList<PolicyTask>();
		ConditionChecker checker = new ConditionChecker(settingsStore);
		checker.check();
		if (NetworkHelper.isNetworkSupportedByDefault(context) &&
			NetworkHelper.isMobileDataSupported() && checker.canCloseMobileData()) {
			tasks.add(new MobileDataTask(context, detail));
		} else {
			if (state.isMobileDataEnabled()) {
				OptimizeSettings.getInstance().setState(OptimizeSettings.mobileDataKey, OptimizeSettings.ItemState.stopped);
			}

			detail.setMobileDataError(checker.hasMobileDataError());
			Logger.error(TAG, "error in close 3g:" + checker.hasMobileDataError());
		}
		if (state.isOptimizerEnabled()) {
			tasks.add(new LowBatteryTask(context, detail));
		}
		if (checker.canCloseWifi()) {
			tasks.add(new WifiTask(context, detail));
		}
		if (checker.canCloseBluetooth()) {
			tasks.add(new BluetoothTask(context, detail));
		}
		if (checker.canCloseAutoSync()) {
			tasks.add(new AutoSyncTask(context, detail));
		}
		return tasks;
	}

	public void setAutoActivateSettings(AutoActivateSettings settings) {
		this.state = settings;
	}
}
