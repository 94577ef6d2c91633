/*
 * Tracks Android multi-user switches through the static LockPhoneThread flags. When this user goes
 * to the background, it marks the user as in the background and dismisses the lock screen. When
 * the user returns, it starts a new LockPhoneThread on a fresh thread. AntitheftReceiver reads
 * userInForeground and ignores all broadcasts while it is false.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockPhoneThread;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockScreenUIService;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class AndroidUserSwitchReceiver extends BroadcastReceiver{
	
	private static final String TAG = LogTagUtil.getTag(AndroidUserSwitchReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without a context, intent or action are ignored.
		if (null == context || null == intent || null == intent.getAction()) {
			return;
		}
		
		String action = intent.getAction();
		if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
			Logger.info(TAG, "TMMS's User has gone background");
			LockPhoneThread.userInBackground = true;

			LockPhoneThread.userInForeground = false;
			
			LockScreenUIService.dismiss();
		} else if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
			Logger.info(TAG, "TMMS's User has come back");
			LockPhoneThread lockPhoneThread = new LockPhoneThread(context);
			
			Thread phoneThread = new Thread(lockPhoneThread);
			// Flags are set before start() so the new thread sees the foreground state from its
			// first step.
			LockPhoneThread.userInBackground = false;
			LockPhoneThread.userInForeground = true;
			phoneThread.start();
		}
	}
}
