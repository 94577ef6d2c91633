package com.pelsavio.tmmssuite.antispam.sms.service;

import android.net.Uri;

public class SmsConstants {
	/** The system message store. */
	public static final Uri SMS_URI = Uri.parse("content://sms");
}
