/*
 * Wraps AlarmManager to run one Runnable after a delay given in seconds. The constructor registers
 * a receiver for a private broadcast action and builds the matching PendingIntent, schedule stores
 * the callback and sets a wakeup alarm, and cancel tears all of it down. Only the latest callback
 * is kept, and after cancel the instance cannot be scheduled again.
 */
package com.pelsavio.optimizer.smartscreen.business;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

public class AlarmScheduler {
	private Context context;
	private AlarmManager alarmManager;
	private BroadcastReceiver alarmReceiver;
	private Runnable callback;
	private PendingIntent alarmIntent;
	
	private void registerAlarm() {
		this.alarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onAlarm();
			}
		};
		this.callback = null;
		// Request code 0 and flags 0 give an equivalent PendingIntent on every call for this
		// action, so a new alarm replaces the previous one.
		this.alarmIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.pelsavio.tmmssuite.optimizer.smartscreen.timerfromalarm"), 0);
		this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);  
		this.context.registerReceiver(this.alarmReceiver, new IntentFilter("com.pelsavio.tmmssuite.optimizer.smartscreen.timerfromalarm"));
	}
	
	public AlarmScheduler(Context context) {
		this.context = context;
		
		registerAlarm();
	}
	
	protected void onAlarm() {
		if (this.callback != null) {
			this.callback.run();
		}
	}
	
	public void schedule(Runnable run, int time) {
		this.callback = run;

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.SECOND, time);

		this.alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), this.alarmIntent);
	}
	
	public void cancel() {
		this.alarmManager.cancel(this.alarmIntent);
		
		this.context.unregisterReceiver(this.alarmReceiver);
		this.alarmReceiver = null;
		this.alarmIntent = null;
		this.callback = null;
		this.alarmManager = null;
	}
}
