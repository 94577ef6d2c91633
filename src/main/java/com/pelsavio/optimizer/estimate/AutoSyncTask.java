package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.policy.OptimizeSettings;

public class AutoSyncTask extends EstimateTask {

	public AutoSyncTask(Context context, AppDetail detail) {
		super(context, detail);
	}

	@Override
	public boolean isApplied() {
		return NetworkHelper.isMasterSyncEnabled();
	}

	@Override
	public void apply() {
		if (!NetworkHelper.isMasterSyncEnabled()) {
			NetworkHelper.enableMasterSync();
			adjustment = -1;
		}
	}

	@Override
	public void reportState() {
		OptimizeSettings.getInstance().setState(OptimizeSettings.autoSyncKey, OptimizeSettings.ItemState.stopped);
	}
}
