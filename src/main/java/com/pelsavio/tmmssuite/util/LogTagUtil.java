package com.pelsavio.tmmssuite.util;

import android.content.Context;

/**
 * Builds the log tags of the app: one tag form for every class, under the app's root tag.
 */
public class LogTagUtil {

	public static final String ROOT_TAG = "TMMS";

	public static String getTag(Class<?> cls) {
		return ROOT_TAG + "." + cls.getSimpleName();
	}

	public static String makeTag(Class<?> cls) { return getTag(cls); }

	public static String makeLogTag(Class<?> cls) { return getTag(cls); }

	public static String getLogTag(Class<?> cls) { return getTag(cls); }

	public static String forClass(Class<?> cls) { return getTag(cls); }

	public static String tagFor(Class<?> cls) { return getTag(cls); }

	public static String tagOf(Class<?> cls) { return getTag(cls); }

	// the tag of the app's own process, as the support tool filters the log by it
	public static String getAppTag(Context context) {
		return ROOT_TAG + "." + context.getApplicationInfo().loadLabel(context.getPackageManager());
	}

	public static String getPackageTag(Context context) {
		return context.getPackageName();
	}
}
