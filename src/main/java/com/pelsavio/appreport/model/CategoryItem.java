/*
 * Report category with a name, sort order, count and usage sessions. Categories sort by descending
 * count, then descending sortOrder, then ascending name. For example, counts 4 and 4 with
 * sortOrders 1 and 2 give 1, so sortOrder 2 comes first. Names must be non-null when both numbers
 * tie.
 */
package com.pelsavio.appreport.model;

import android.support.annotation.NonNull;

import java.util.List;

public class CategoryItem implements Comparable {
    private String name;
    private int sortOrder;
    private int count;
    private List<UsageSession> entries;

    public CategoryItem(String name, int sortOrder, int count, List<UsageSession> entries) {
        this.name = name;
        this.sortOrder = sortOrder;
        this.count = count;
        this.entries = entries;
    }

    public int compareByCount(@NonNull CategoryItem another) {
        if (this.count < another.getCount()) {
            return 1;
        } else if (this.count > another.getCount()) {
            return -1;
        }
        if (this.sortOrder < another.getSortOrder()) {
            return 1;
        } else if (this.sortOrder > another.getSortOrder()) {
            return -1;
        }
        return this.name.compareTo(another.getName());
    }

    public String getName() {
        return name;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareByCount((CategoryItem) another);
    }

    public List<UsageSession> getEntries() {
        return entries;
    }
}
