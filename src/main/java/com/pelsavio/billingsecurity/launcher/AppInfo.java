/*
 * Mutable holder for one app's package name, label, icon and a selection flag that starts false.
 */
package com.pelsavio.billingsecurity.launcher;

import android.graphics.drawable.Drawable;

public class AppInfo {

    public String packageName;
    public String label;
    public Drawable icon;
    public boolean selected = false;
}
