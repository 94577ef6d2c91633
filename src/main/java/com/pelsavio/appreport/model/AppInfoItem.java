/*
 * App label, icon and sessions for the report list, sorted by three keys. Higher priority comes
 * first. On a tie, an app for which WtpHelper reports VPN enabled goes before one that has none;
 * both checks use this item's favoritePackages list, not the other item's. If both apps match or
 * both do not, the labels decide in ascending order. compareTo casts its argument to AppInfoItem,
 * and equal priorities require a non-null label.
 */
package com.pelsavio.appreport.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.pelsavio.appreport.WtpHelper;

import java.util.ArrayList;
import java.util.List;

public class AppInfoItem implements Comparable {
    private Drawable icon;
    private String label;
    private String packageName;
    private int priority;
    private ArrayList<ItemDetail> sessions;
    private List<String> favoritePackages;

    public AppInfoItem(Drawable icon, String label, String packageName, int priority, ArrayList<ItemDetail> sessions, List<String> favoritePackages) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.priority = priority;
        this.sessions = sessions;
        this.favoritePackages = favoritePackages;
    }

    public int compareByPriority(@NonNull AppInfoItem another) {
        if (this.priority < another.getPriority()) {
            return 1;
        } else if (this.priority > another.getPriority()) {
            return -1;
        }
        if (WtpHelper.isVpnEnabledForApp(favoritePackages,packageName) &&
                !WtpHelper.isVpnEnabledForApp(favoritePackages,another.getPackageName())) {
            return -1;
        }else if (!WtpHelper.isVpnEnabledForApp(favoritePackages,packageName) &&
                WtpHelper.isVpnEnabledForApp(favoritePackages,another.getPackageName())) {
            return 1;
        }
        return label.compareTo(another.getLabel());
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }


    public String getPackageName() {
        return packageName;
    }

    public int getPriority() {
        return priority;

    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareByPriority((AppInfoItem) another);
    }

    public ArrayList<ItemDetail> getSessions() {
        return sessions;
    }
}
