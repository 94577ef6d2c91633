package com.pelsavio.appmanager.info;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One titled group of an app manager list, with its items and its header view.
 */
public class ApkGroup<T> {
    private final String title;
    public final List<T> items = new ArrayList<T>();
    private View groupView;

    public ApkGroup(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.size();
    }

    public View getGroupView() {
        return groupView;
    }

    public void setGroupView(View groupView) {
        this.groupView = groupView;
    }
}
