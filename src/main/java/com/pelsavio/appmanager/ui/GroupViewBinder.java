package com.pelsavio.appmanager.ui;

import android.view.View;
import android.widget.TextView;

import com.pelsavio.appmanager.info.ApkGroup;
import com.pelsavio.tmmspersonal.apac.R;

/**
 * Fills a group header (layout app_manager_group) and turns its expand arrow.
 */
public class GroupViewBinder {

    public static void bindGroup(View view, ApkGroup group) {
        ((TextView) view.findViewById(R.id.tv_group_title)).setText(group.getTitle() + ":");
        ((TextView) view.findViewById(R.id.tv_size)).setText(String.valueOf(group.getSize()));
    }

    public static void setExpanded(View view, boolean expanded) {
        if (view == null) {
            return;
        }
        View arrow = view.findViewById(R.id.img_expand);
        if (arrow != null) {
            arrow.setRotation(expanded ? 180f : 0f);
        }
    }
}
