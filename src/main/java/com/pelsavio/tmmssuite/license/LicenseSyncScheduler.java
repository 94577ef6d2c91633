/*
 * Triggers a licence refresh from the server at most once a week, and only when push messaging
 * cannot deliver updates: either there is no Google account, or GCM and C2DM both still need
 * registering.
 */
package com.pelsavio.tmmssuite.license;

import android.content.Context;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class LicenseSyncScheduler {
	private static final String TAG = LogTagUtil.makeTag(LicenseSyncScheduler.class);

	
	/**
	 * Get newest license info from server once per week. 
	 */
	public static void syncLicenseWeekly(Context ctx) {
		NetworkJobManager nm = NetworkJobManager.getInstance(ctx);
		AppPrefs.init(ctx);
		Long lastSyncTime = AppPrefs.getLastLicenseSyncTime();
		// && binds tighter than ||, so this reads: no Google account, or (GCM needs registering
		// and C2DM needs registering).
		if (!GoogleAppUtil.isGoogleAccountPresent(ctx)
				|| nm.isNeedToRegisterGCM()
				&& nm.isNeedToRegisterC2DM()) {
			// 7*24*60*60*1000 is 604,800,000 ms, one week; the time is saved before the refresh,
			// so a slow or failed refresh is not retried until a week has passed.
			if (lastSyncTime + 7 * 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
				Logger.info(TAG, "start weekly license sync with server");
				AppPrefs.setLastLicenseSyncTime(System.currentTimeMillis());
				LicenseFacade.refreshLicense(ctx);
			} 
		} 
	}
}
