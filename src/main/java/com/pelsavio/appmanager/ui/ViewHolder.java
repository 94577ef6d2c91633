package com.pelsavio.appmanager.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;

/**
 * Views of one row in the app manager lists (layout app_manager_item), kept as the row's tag.
 */
public class ViewHolder {
    public final ImageView icon;
    public final TextView name;
    public final TextView desc;
    public final TextView size;
    public final CheckBox checkBox;

    ViewHolder(View row) {
        icon = (ImageView) row.findViewById(R.id.img_app_icon);
        name = (TextView) row.findViewById(R.id.tv_app_name);
        desc = (TextView) row.findViewById(R.id.tv_app_desc);
        size = (TextView) row.findViewById(R.id.tv_app_size);
        checkBox = (CheckBox) row.findViewById(R.id.cb_app_select);
        row.setTag(this);
    }
}
