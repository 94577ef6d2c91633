package com.pelsavio.optimizer.smartscreen.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes screen on/off (and the open-network request, which counts as on) to the manager.
 */
public class SmartScreenReceiver extends BroadcastReceiver {
	private final SmartScreenManager manager;

	public SmartScreenReceiver(Context context, SmartScreenManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		manager.onScreenChanged(!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
	}
}
