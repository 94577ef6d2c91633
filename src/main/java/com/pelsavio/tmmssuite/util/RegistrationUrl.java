package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.net.Uri;

import com.pelsavio.tmmssuite.service.ServiceConfig;

/**
 * The vendor's account registration page for the signed-in account.
 */
public class RegistrationUrl {

	public static String buildRegistrationUrl(Context context, String account, String locale, String authKey) {
		return ServiceConfig.url("/account/register?account=" + Uri.encode(account) + "&locale=" + Uri.encode(locale)
				+ "&authkey=" + Uri.encode(authKey));
	}
}
