package com.pelsavio.tmmssuite.platform;

import android.os.Build;

/** What the running platform lets the app do. */
public class PlatformFeatures {

	/**
	 * A received SMS can be stopped only before KitKat; since then the SMS_RECEIVED broadcast
	 * can no longer be aborted.
	 */
	public static boolean isTextBlockingSupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	}
}
