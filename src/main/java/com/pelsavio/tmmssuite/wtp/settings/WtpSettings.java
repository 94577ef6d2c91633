/*
 * Keeps feature switches and per-app flags in the private SharedPreferences file
 * "wtppc_preference", reached through a singleton created on the first getInstance call. Global
 * settings are static typed preference descriptors with fixed keys and defaults. Each per-app flag
 * looks in its map first and otherwise builds a descriptor from a key prefix plus the package
 * name. All reads and writes go through BasePreference's get and set.
 */
package com.pelsavio.tmmssuite.wtp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;
import com.pelsavio.tmmssuite.core.sys.preference.BooleanPreference;
import com.pelsavio.tmmssuite.core.sys.preference.IntPreference;
import com.pelsavio.tmmssuite.core.sys.preference.StringPreference;

import java.util.HashMap;
import java.util.Map;

public class WtpSettings extends BasePreference {
	
	/**
	 * The key strings are what is stored in the file, so changing one leaves earlier saved values
	 * unread; defaults are pc off at level 0 and wrs on at level 1.
	 */
	public static final BooleanPreference pcStatus = new BooleanPreference("pcstatus", false);
	public static final IntPreference pcLevel = new IntPreference("pclevel", 0);
	public static final BooleanPreference wrsStatus = new BooleanPreference("wrsstatus", true);
	public static final IntPreference wrsLevel = new IntPreference("wrslevel", 1);
	public static final StringPreference hashPassword = new StringPreference("hashpassword", "");
	public static final StringPreference passwordHint = new StringPreference("hint", "");
	@Deprecated
	public static final BooleanPreference imStatus = new BooleanPreference("imstatus", false);
	public static final BooleanPreference vpnStatus = new BooleanPreference("vpn_status", false);
	public static final BooleanPreference wifiCheckerStatus = new BooleanPreference("wificheckerstatus", true);

	private static WtpSettings instance;
	
	private static Map<String, BooleanPreference> enabledPrefs = new HashMap<>();
	
	private static Map<String, BooleanPreference> disabledPrefs = new HashMap<>();
	
	private static Map<String, BooleanPreference> vpnPrefs = new HashMap<>();
	
	private static Map<String, BooleanPreference> autoAddPrefs = new HashMap<>();
	
	private WtpSettings(SharedPreferences settings) {
		super(settings);		
	}
	
	/**
	 * The first call opens the preferences file through the app context holder; later calls return
	 * the same object.
	 */
	public static WtpSettings getInstance() {
		if(instance == null) {
			SharedPreferences prefs = AppContextProvider.getContext(AppContextHolder.context).getSharedPreferences("wtppc_preference", Context.MODE_PRIVATE);
			instance = new WtpSettings(prefs);			
		}
		return instance;
	}

	/**
	 * The key is the bare package name with default true, so a package never set reads as enabled;
	 * e.g. isEnabled("com.example.app") stays true until setEnabled("com.example.app", false).
	 */
	private synchronized BooleanPreference getEnabledPref(String packgeName) {
		BooleanPreference pref = enabledPrefs.get(packgeName);
		return pref != null ? pref : new BooleanPreference(packgeName, true);
	}
	
	private synchronized BooleanPreference getDisabledPref(String packageName) {
		// The prefix keeps this key apart from the enabled key, e.g. "flagged_com.example.app".
		packageName = "flagged_" + packageName;
		BooleanPreference pref = disabledPrefs.get(packageName);
		return pref != null ? pref : new BooleanPreference(packageName, false);
	}
	
	private synchronized BooleanPreference getVpnPref(String packageName) {
		// The prefix keeps this key apart from the enabled and flagged keys, e.g. "com.example.app"
		// is stored as "vpn_com.example.app".
		packageName = "vpn_" + packageName;
		BooleanPreference pref = vpnPrefs.get(packageName);
		return pref != null ? pref : new BooleanPreference(packageName, false);
	}
	
	/**
	 * Key is "autoAdd_" plus the package name, e.g. "autoAdd_com.example.app", defaulting to
	 * false.
	 */
	private synchronized BooleanPreference getAutoAddPref(String packageName) {
		packageName = "autoAdd_" + packageName;
		BooleanPreference pref = autoAddPrefs.get(packageName);
		return pref != null ? pref : new BooleanPreference(packageName, false);
	}
	
	public void setEnabled(String packageName, boolean enabled) {
		set(getEnabledPref(packageName), enabled);
	}
	
	public void setWrsStatus(boolean enabled) {
		set(wrsStatus, enabled);
	}
	
	public boolean isEnabled(String packageName) {
		return get(getEnabledPref(packageName));
	}
	
	/**
	 * Written under the "flagged_" key built by getDisabledPref; isFlagged reads the same key.
	 */
	public void setFlagged(String packageName, boolean flagged) {
		set(getDisabledPref(packageName), flagged);
	}
	
	/**
	 * Global switch stored under "vpn_status"; the per-app switch is setVpnEnabled, which uses a
	 * "vpn_" prefixed key.
	 */
	public void setVpnStatus(boolean enabled) {
		set(vpnStatus, enabled);
	}
	
	public boolean isWrsStatus() {
		return get(wrsStatus);
	}
	
	public boolean isFlagged(String packageName) {
		return get(getDisabledPref(packageName));
	}
	
	public void setVpnEnabled(String packageName, boolean enabled) {
		set(getVpnPref(packageName), enabled);
	}

	public boolean isVpnStatus() {
		return get(vpnStatus);
	}

	/**
	 * Returns false for a package never set, since getVpnPref defaults to false.
	 */
	public boolean isVpnEnabled(String packageName) {
		return get(getVpnPref(packageName));
	}
	
	public void setAutoAdd(String packageName, boolean autoAdd) {
		set(getAutoAddPref(packageName), autoAdd);
	}
	
	public boolean isAutoAdd(String packageName) {
		return get(getAutoAddPref(packageName));
	}
	
}
