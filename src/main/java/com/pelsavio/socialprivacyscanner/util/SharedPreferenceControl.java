/*
 * Gives static access to one private preferences file named by PREF_FILENAME, read and written
 * through a PreferenceProxy. Every getter and putter first calls init with the app-wide context,
 * so callers need no setup. init builds the SharedPreferences and the proxy once and keeps both in
 * static fields for the life of the process. Getters without a default return false, 0, 0L or an
 * empty string for a missing key. Each putter opens its own editor, sets one value and calls
 * apply.
 */
package com.pelsavio.socialprivacyscanner.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.consumer.store.PreferenceProxy;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

public class SharedPreferenceControl {
    public static final String PREF_FILENAME = "fpsa.pref";
    public static final String EVER_LOGIN = "everlogin";
    public static final String LOGGED_IN = "loggedIn";
    public static final String LOGIN_ACC = "logingAcc";
    public static final String TWITTER_EVER_LOGIN = "twitterEverlogin";
    public static final String TWITTER_LOGGED_IN = "twitterloggedIn";
    public static final String TWITTER_LOGIN_ACC = "twitterlogingAcc";
    /**
     * Holds the same key string as LOCAL_PATTERN_VERSION, so both constants read and write one
     * entry.
     */
    public static final String LAST_PATTERN_VERSION = "LocalPatternVersion";
    public static final String AU_FIRST_LAUNCH = "fpsaAUFirstLaunch";
    public static final String RESERVED = "Reserved";
    public static final String BUILDNUMBER = "BuildNumber";
    public static final String MINORVERSION = "MinorVersion";
    public static final String MAJORVERSION = "MajorVersion"; 
    public static final String LOCAL_PATTERN_VERSION = "LocalPatternVersion";

	/**
	 * Also serves as the initialized flag: init builds the proxy only while this is null.
	 */
	private static SharedPreferences mSharedPreferences = null;
	private static PreferenceProxy sSharedPreferencesProxy;

	private SharedPreferenceControl() {
	}

	public static boolean contains(String key) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.contains(key);
	}
	
	public static boolean getBoolean(String key) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.getBoolean(key, false);
	}

	public static int getInt(String key) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.getInt(key, 0);
	}

	public static int getInt(String key, int defVal) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.getInt(key, defVal);
	}

	public static long getLong(String key) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.getLong(key, 0L);
	}
	
	public static long getLong(String key, long defVal) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.getLong(key, defVal);
	}

	/**
	 * The default here is an empty string; the overload below uses the caller's default instead.
	 */
	public static String getString(String key) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.getString(key, "");
	}
	
	public static String getString(String key, String defVal) {
		init(AppContextProvider.get(AppContextHolder.context));
		return sSharedPreferencesProxy.getString(key, defVal);
	}

	/**
	 * Synchronized so two first-time callers can't both see null and build two proxies. Once the
	 * fields are set, later calls ignore their context argument.
	 */
	public static synchronized void init(Context context) {
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(PREF_FILENAME,
					Context.MODE_PRIVATE);
			sSharedPreferencesProxy = new PreferenceProxy(PREF_FILENAME,
					mSharedPreferences);
		}
	}

	public static void putBoolean(String key, boolean value) {
		init(AppContextProvider.get(AppContextHolder.context));
        // Each put goes through a fresh editor and its own apply call, so several puts are applied
        // one by one rather than as one edit.
        PreferenceProxy.PreferenceEditor editor = sSharedPreferencesProxy.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void putInt(String key, int value) {
		init(AppContextProvider.get(AppContextHolder.context));
        PreferenceProxy.PreferenceEditor editor = sSharedPreferencesProxy.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void putLong(String key, long value) {
		init(AppContextProvider.get(AppContextHolder.context));
        PreferenceProxy.PreferenceEditor editor = sSharedPreferencesProxy.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public static void putString(String key, String value) {
		init(AppContextProvider.get(AppContextHolder.context));
        PreferenceProxy.PreferenceEditor editor = sSharedPreferencesProxy.edit();
		editor.putString(key, value);
		editor.apply();
	}

}
