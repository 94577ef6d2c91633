package com.pelsavio.tmmssuite.feature;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

/** Device capabilities. */
public class FeatureSupport {

	/** True when the device can send and receive SMS. */
	public static boolean isSmsSupported() {
		TelephonyManager tm = (TelephonyManager) AppContextProvider.get(AppContextHolder.context)
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.isSmsCapable();
	}
}
