package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.license.LicenseFacade;

import java.util.UUID;

/**
 * The installation's device id in GUID form. It follows the stored device id, so it is stable
 * and never null.
 */
public class DeviceIdUtil {

	public static String getGuid(Context context) {
		return UUID.nameUUIDFromBytes(LicenseFacade.getDeviceId(context).getBytes()).toString();
	}
}
