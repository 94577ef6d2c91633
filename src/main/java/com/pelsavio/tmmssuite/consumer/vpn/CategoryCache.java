/*
 * Caches app category strings in two tiers: an in-memory map backed by a private SharedPreferences
 * file, which also holds a refresh time. A lookup that misses the map fills it from the file, and
 * clearCache keeps the current map as oldCache so later lookups can still fall back to it after
 * the file is wiped. init must run first, because most methods use prefs.
 */
package com.pelsavio.tmmssuite.consumer.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class CategoryCache {

	private static Map<String, String> cache = new HashMap<String, String>();
	private static Map<String, String> oldCache;
	private static SharedPreferences prefs;

	public static synchronized void init(Context context) {
		if(prefs == null) {
			prefs = context.getApplicationContext().getSharedPreferences("cached_app_category_pref", Context.MODE_PRIVATE);
		}
	}

	public static void putCategory(String key, String value) {
		cache.put(key, value);
		prefs.edit().putString(key, value).apply();
	}

	public static void setRefreshTime(long refreshTime) {
		prefs.edit().putLong("REFRESH_TIME", refreshTime).apply();
	}

	public static String getCategory(String key, boolean fromOldCache) {
		String value = cache.get(key);
		// An empty string counts as a miss, so the value is read again from prefs.
		if(TextUtils.isEmpty(value)) {
			value = prefs.getString(key, null);
			if(!TextUtils.isEmpty(value)) {
				cache.put(key, value);
			}
		}

		if(fromOldCache && TextUtils.isEmpty(value)) {
			if(oldCache != null) {
				value = oldCache.get(key);
			}
		}
		return value;
	}

	public static long getRefreshTime() {
		return prefs.getLong("REFRESH_TIME", 0);
	}

	/**
	 * Clearing the file also removes REFRESH_TIME, so isCacheEmpty reports true right after this
	 * call.
	 */
	public static void clearCache() {
		oldCache = cache;
		cache = new HashMap<String, String>();
		prefs.edit().clear().apply();
	}

	public static void clearOldCache() {
		oldCache.clear();
	}

	public static boolean hasCache() {
		return !cache.isEmpty();
	}

	/**
	 * Unlike hasCache, a stored refresh time alone makes this false.
	 */
	public static boolean isCacheEmpty() {
		return cache.isEmpty() && !prefs.contains("REFRESH_TIME");
	}
}
