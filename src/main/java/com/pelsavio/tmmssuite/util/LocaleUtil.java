package com.pelsavio.tmmssuite.util;

import java.util.Locale;

/**
 * Locale names as the vendor's servers and pages take them: language and country joined by a
 * separator, e.g. "zh_TW" becomes "zh-TW".
 */
public class LocaleUtil {

	public enum CaseMode { LOWER_UPPER }

	// Language in lower case, country in upper case; a variant or script is dropped.
	public static String formatLocale(String locale, String separator, CaseMode mode) {
		String[] parts = locale.split("[_-]");
		String result = parts[0].toLowerCase(Locale.ENGLISH);
		if (parts.length > 1 && !parts[1].isEmpty() && !parts[1].startsWith("#")) {
			result += separator + parts[1].toUpperCase(Locale.ENGLISH);
		}
		return result;
	}

	public static String resolveLocale(String locale) {
		return formatLocale(locale, "-", CaseMode.LOWER_UPPER);
	}

	public static String setLocale(String locale) { return resolveLocale(locale); }

	public static String toLocaleParam(String locale) { return resolveLocale(locale); }

	public static String toServerLocale(String locale) { return resolveLocale(locale); }
}
