/*
 * Reacts to connectivity broadcasts: when the active network is missing or neither connected nor
 * connecting, and the foreground task's top activity belongs to this app's package, it opens
 * NoNetworkActivity. Other actions go no further than the Logger call.
 */
package com.pelsavio.socialprivacyscanner.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelsavio.socialprivacyscanner.NoNetworkActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;

public class NetworkStatusBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts lacking a context, intent or action are ignored before anything is logged.
		if (context == null || intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		Logger.d("receive intent: " + action);
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			Logger.d("network type: " + (networkInfo != null ? networkInfo.getTypeName()+":"+networkInfo.getSubtypeName(): "no network adapter"));
			Logger.d("network isConnectedOrConnecting: " + (networkInfo != null ? networkInfo.isConnectedOrConnecting() : "no network adapter"));
			// getActiveNetworkInfo returns null when no network is active, which is treated the
			// same as a disconnected one.
			if (null == networkInfo || !networkInfo.isConnectedOrConnecting()) {
				Logger.i("no network");
				Logger.i("isOnTop: " + isOnTop(context));
				// isOnTop is evaluated again here, apart from the logged value, so the two results
				// can differ if the top task changes in between.
				if(isOnTop(context)) {
					Intent i = new Intent(context, NoNetworkActivity.class);
					// A receiver's context is not an activity, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
		}
	}
	
	private static boolean isConnected;
	public static boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * True only when the class name of the top activity in the most recent running task starts
	 * with the app's package prefix; the trailing dot stops a package that merely shares the
	 * prefix text from matching.
	 */
	private boolean isOnTop(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try{
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if(cn.getClassName().startsWith("com.pelsavio.socialprivacyscanner.")){
				return true;
			}
		} catch (Exception e) {
			// Any failure, such as an empty task list making get(0) throw or the system refusing
			// access, counts as not on top.
			return false;
		}
		
		return false;
	}
}
