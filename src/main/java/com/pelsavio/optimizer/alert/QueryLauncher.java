package com.pelsavio.optimizer.alert;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.estimate.AppDetail;

/**
 * Turns "Just a phone" on or off on a new thread per call and reports start and end to a UI
 * handler.
 */
public class QueryLauncher {

	/**
	 * With a null handler the mode is still switched, but the result is dropped.
	 */
	public static void turnOn(final Context context, final Handler uiHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 1001 and 1002 mark the start and the end of the snapshot query
				Message msg = Message.obtain(null, 1001);
				// The start message goes out before the slow query so the UI can show progress.
				if (uiHandler != null) {
					uiHandler.sendMessage(msg);
				}
				Snapshot snapshot = BatteryModel.getInstance(context).getController().turnOn();
				msg = Message.obtain(null, 1002);
				// The snapshot travels in msg.obj of the end message.
				msg.obj = snapshot;
				if (uiHandler != null) {
					uiHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	public static void turnOff(final Context context, final Handler uiHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 1003 and 1004 mark the start and the end of the app detail query
				Message msg = Message.obtain(null, 1003);
				if (uiHandler != null) {
					uiHandler.sendMessage(msg);
				}
				AppDetail detail = BatteryModel.getInstance(context).getController().turnOff();
				msg = Message.obtain(null, 1004);
				msg.obj = detail;
				if (uiHandler != null) {
					uiHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
}
