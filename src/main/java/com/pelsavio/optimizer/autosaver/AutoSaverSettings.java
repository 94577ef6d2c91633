/*
 * Keeps the auto saver switches in the preference store named "auto_saver" through PrefsBase,
 * behind one lazily built shared instance; the auto saver flag reads false and the mobile data
 * keep flag reads true until they are first written.
 */
package com.pelsavio.optimizer.autosaver;

import android.content.Context;

import com.pelsavio.optimizer.settings.text.PrefsBase;

public class AutoSaverSettings extends PrefsBase {

	private static AutoSaverSettings instance = null;

	/**
	 * Synchronized so that concurrent first calls build only one instance; later calls return that
	 * instance and ignore the context they pass.
	 */
	public synchronized static AutoSaverSettings getInstance(Context context) {
		if(instance == null) {
			instance = new AutoSaverSettings(context);
		}
		return instance;
	}

	private AutoSaverSettings(Context context) {
		super(context, "auto_saver");
	}

	private static final String IS_AUTO_SAVER_ENABLE = "is_auto_saver_enable";
	private static final String MOBILE_DATA_CONNECTION_KEEP_ENABLE= "mobile_data_connection_keep_enable";

	public void setAutoSaverEnabled(boolean isEnabled)
	{
		putBool(IS_AUTO_SAVER_ENABLE, isEnabled);
	}

	public boolean isAutoSaverEnabled()
	{
		return getBool(IS_AUTO_SAVER_ENABLE, false);
	}

	public void setMobileDataKeepEnabled(boolean enabled) {
		putBool(MOBILE_DATA_CONNECTION_KEEP_ENABLE, enabled);
	}

	public boolean isMobileDataKeepEnabled() {
		return getBool(MOBILE_DATA_CONNECTION_KEEP_ENABLE, true);
	}
}
