package com.pelsavio.optimizer.ui;

import android.graphics.drawable.Drawable;

/**
 * A running app in the stop list; checked marks it for stopping. A collected app starts checked:
 * the one-tap boost stops it unless it is whitelisted, trusted or excluded.
 */
public class AppInfo {
	public boolean checked = true;
	public boolean checkBoxHidden;
	private String packageName;
	private String label;
	private Drawable icon;
	private long memorySize;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(long memorySize) {
		this.memorySize = memorySize;
	}

	@Override
	public String toString() {
		return label != null ? label : packageName;
	}
}
