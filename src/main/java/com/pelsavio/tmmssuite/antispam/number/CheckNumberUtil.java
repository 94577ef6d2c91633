package com.pelsavio.tmmssuite.antispam.number;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/** Numbers are compared by their last digits, so "+1 (555) 010-9999" matches "5550109999". */
public class CheckNumberUtil {

	/** The last length digits of number, or all its digits when it has fewer. */
	public static String toCheckNumber(String number, int length) {
		String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
		return digits.length() > length ? digits.substring(digits.length() - length) : digits;
	}

	/**
	 * The name stored with number in the blocked list ("" when it has none), or null when the
	 * number is to pass: it has no digits, the approved list holds it, or the blocked list does not.
	 */
	public static String findBlocked(ContentResolver resolver, Uri blockedUri, Uri approvedUri, String number) {
		String check = toCheckNumber(number, 7);
		if (check.length() == 0 || find(resolver, approvedUri, check) != null) {
			return null;
		}
		return find(resolver, blockedUri, check);
	}

	private static String find(ContentResolver resolver, Uri list, String check) {
		Cursor c = resolver.query(list, new String[] { "UserName" }, "CheckNumber=?", new String[] { check }, null);
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			String name = c.getString(0);
			return name == null ? "" : name;
		} finally {
			c.close();
		}
	}
}
