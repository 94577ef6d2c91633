package com.pelsavio.optimizer.estimate;

import android.content.Context;

import com.pelsavio.optimizer.policy.PolicyTask;

/**
 * A task that gives back one connection when "Just a phone" turns off.
 */
public abstract class EstimateTask extends PolicyTask {
	protected final AppDetail detail;

	protected EstimateTask(Context context, AppDetail detail) {
		super(context);
		this.detail = detail;
	}
}
