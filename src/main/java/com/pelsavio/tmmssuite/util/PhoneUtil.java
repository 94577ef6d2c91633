package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * What the device offers as a phone.
 */
public class PhoneUtil {

	public static boolean hasPhoneHardware(Context context) {
		return ViewUtil.isPhoneDevice(context);
	}

	// A GSM or CDMA radio: the device has an IMEI, takes a SIM and can place emergency calls.
	public static boolean hasPhoneImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean isSimSupported(Context context) { return hasPhoneImei(context); }
}
