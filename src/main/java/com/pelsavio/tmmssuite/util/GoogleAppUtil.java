package com.pelsavio.tmmssuite.util;

import android.accounts.AccountManager;
import android.content.Context;

/**
 * Whether Google's account, services and store are on the device.
 */
public class GoogleAppUtil {

	public static boolean isGoogleAccountPresent(Context context) {
		try {
			return AccountManager.get(context).getAccountsByType("com.google").length > 0;
		} catch (SecurityException e) {
			return false;
		}
	}

	public static boolean isGoogleServiceAvailable(Context context) {
		return ViewUtil.isAppInstalled("com.google.android.gms", context);
	}

	public static boolean isMarketAvailable(Context context) {
		return ViewUtil.isAppInstalled("com.android.vending", context);
	}
}
