package com.pelsavio.optimizer.policy;

import android.content.Context;

/**
 * One power-saving action. execute reports and applies it; start does the same on
 * a new thread. adjustment is the share of battery time the action gains (negative when it costs).
 */
public abstract class PolicyTask {
	protected Context context;
	protected float adjustment = 0;

	protected PolicyTask(Context context) {
		this.context = context;
	}

	public abstract void apply();

	public void reportState() {
	}

	public boolean isApplied() {
		return true;
	}

	/** Milliseconds to wait between checks of isApplied. */
	public int getPollInterval() {
		return 200;
	}

	public float getAdjustment() {
		return adjustment;
	}

	/** Reports first, so the report sees the state the action starts from. */
	public void execute() {
		reportState();
		apply();
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		}).start();
	}
}
