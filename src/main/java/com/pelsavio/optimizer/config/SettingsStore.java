/*
 * Reads and writes typed values as strings in a PropertyStore tied to one file. The main
 * constructor loads the file at once, while the copy constructor keeps the file name without
 * reloading.
 */
package com.pelsavio.optimizer.config;

import android.content.Context;

import com.pelsavio.optimizer.settings.text.PropertyStore;

public class SettingsStore extends PropertyStore {
	private String fileName;

	public SettingsStore(Context context, String file) {
		super(context);
		this.fileName = file;
		load();
	}

	public SettingsStore(SettingsStore settings) {
		super(settings);
		fileName = settings.fileName;
	}

	public int getInt(String key, int defaultValue) {
		String txt = getValue(key);
		if (txt != null) {
			// Throws NumberFormatException if the stored text is not an integer.
			return Integer.parseInt(txt);
		} else {
			return defaultValue;
		}
	}

	public String getString(String key, String defaultValue) {
		// String.valueOf turns a null key into the text "null".
		String txt = getValue(String.valueOf(key));
		if (txt != null) {
			return txt;
		} else {
			return defaultValue;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String txt = getValue(key);
		if (txt != null) {
			// Any stored text other than true, ignoring case, reads as false.
			return Boolean.parseBoolean(txt);
		} else {
			return defaultValue;
		}
	}

	public void putBoolean(String key, boolean value) {
		setValue(key, String.valueOf(value));
	}

	public void putInt(String key, int value) {
		setValue(key, String.valueOf(value));
	}

	public void putString(String key, String value) {
		setValue(key, value);
	}

	void save() {
		saveFile(fileName);
	}

	public void load() {
		loadFile(fileName);
	}
}
