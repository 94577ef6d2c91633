package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.service.PreferenceHelper;

/**
 * The licence server's end-of-service answer (95000518, 95000519): the product is marked as no
 * longer served until a new licence is applied.
 */
public class LicenseErrorHelper {

	public static final int STATE_END_OF_SERVICE = 0;

	public static void setLicenseState(Context context, int state) {
		PreferenceHelper.getInstance(context).setEOS(state == STATE_END_OF_SERVICE);
	}

	// Also redraws the status notification, which shows the licence state.
	public static void handle(Context context, int state) {
		setLicenseState(context, state);
		ProtectionNotification.refreshNotification(context);
	}

	public static void reset(Context context) {
		PreferenceHelper.getInstance(context).setEOS(false);
	}
}
