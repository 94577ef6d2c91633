package com.pelsavio.optimizer.alert;

import android.content.Context;

import com.pelsavio.optimizer.policy.PolicyTask;

/**
 * The policy run when "Just a phone" turns on, with the snapshot it belongs to.
 */
public abstract class AlertBase extends PolicyTask {
	protected final Snapshot snapshot;

	protected AlertBase(Context context, Snapshot snapshot) {
		super(context);
		this.snapshot = snapshot;
	}
}
