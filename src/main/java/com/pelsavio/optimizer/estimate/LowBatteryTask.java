/*
 * Cancels the active alert's estimate adjustment by negating it. The task always reports itself
 * applied and records no state.
 */
package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.alert.AlertBase;
import com.pelsavio.optimizer.battery.BatteryModel;

public class LowBatteryTask extends EstimateTask {

	public LowBatteryTask(Context context, AppDetail detail) {
		super(context, detail);
	}

	@Override
	public void apply() {
		// Any missing link in the chain from context to alert leaves adjustment as it was.
		if (context == null) {
			return;
		}
		BatteryModel battery = BatteryModel.getInstance(context);
		if (battery == null) {
			return;
		}
		OptimizerController owner = battery.getController();
		if (owner == null) {
			return;
		}
		OptimizeSession session = owner.getSession();
		if (session == null) {
			return;
		}
		AlertBase alert = session.getAlert();
		if (alert != null) {
			adjustment = -alert.getAdjustment();
		}
	}

	@Override
	public void reportState() {
	}

	@Override
	public boolean isApplied() {
		return true;
	}
}
