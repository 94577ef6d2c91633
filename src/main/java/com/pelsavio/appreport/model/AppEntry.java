/*
 * Holds one app for a selectable list: uid, display name, package name and icon fixed at
 * construction, plus a selection flag that setSelected can toggle later.
 */
package com.pelsavio.appreport.model;

import android.graphics.drawable.Drawable;

public class AppEntry {
    private int uid;
    private String name;
    private String packageName;
    private Drawable icon;
    private boolean selected;

    public AppEntry(int uid, String name, String packageName, Drawable icon, boolean selected) {
        this.uid = uid;
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getUid() {
        return uid;
    }

    public String getPackageName() {
        return packageName;
    }
}
