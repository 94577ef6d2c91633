/*
 * App label and icon for the report list, with its usage details attached. Items sort by
 * descending priority, and equal priorities fall back to ascending label order; for example,
 * priority 5 against 3 gives -1, so 5 comes first. compareTo casts its argument, so a list mixing
 * in other types throws ClassCastException, and the label must be non-null wherever priorities
 * tie.
 */
package com.pelsavio.appreport.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public class AppIconItem implements Comparable {
    private Drawable icon;
    private String label;
    private String packageName;
    private int priority;
    private ArrayList<UsageDetail> details;

    public AppIconItem(Drawable icon, String label, String packageName, int priority, ArrayList<UsageDetail> details) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.priority = priority;
        this.details = details;
    }

    public int compareByPriority(@NonNull AppIconItem another) {
        if (this.priority < another.getPriority()) {
            return 1;
        } else if (this.priority > another.getPriority()) {
            return -1;
        }
        return label.compareTo(another.getLabel());
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareByPriority((AppIconItem) another);
    }

    public ArrayList<UsageDetail> getDetails() {
        return details;
    }
}
