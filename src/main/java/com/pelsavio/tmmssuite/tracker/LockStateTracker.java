/*
 * Tracks whether app lock is on in a static flag and saves the time of each lock-state change in
 * AppPrefs.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Context;

import com.pelsavio.tmmssuite.prefs.AppPrefs;

public class LockStateTracker {
	
	private static boolean lockEnabled = false;
	public static void recordLockTime(Context context, long time){
		AppPrefs.init(context);
		AppPrefs.setAppLockStateChangeTime(time);
	}
	
	public static void setLockEnabled(boolean lockState){
		lockEnabled = lockState;
	}
	
	public static boolean updateLockState(Context context, boolean newEnabled, String reason){
		// XOR is true only when the state flips, e.g. stored false and new true; passing the
		// current state again returns false and leaves the saved time untouched.
		boolean changed = (lockEnabled ^ newEnabled);
		if(changed){
			AppPrefs.init(context);
			long lastUpdate = AppPrefs.getAppLockStateChangeTime();
			long currentTime = System.currentTimeMillis();
			long delta = (currentTime-lastUpdate)/(60*1000);
			
	        context.getSharedPreferences(
	                "SHAREDPREFS_APP_LOCKED",
	                Context.MODE_PRIVATE);
	        
	        lockEnabled = newEnabled;
	        AppPrefs.setAppLockStateChangeTime(currentTime);
		}
		return changed;
	}
}
