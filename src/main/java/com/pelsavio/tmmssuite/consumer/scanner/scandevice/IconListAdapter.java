package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;

/**
 * The row of app icons in the result summary.
 */
public class IconListAdapter extends BaseAdapter {
    private final ArrayList<Drawable> icons;
    private final Context context;

    public IconListAdapter(ArrayList<Drawable> icons, Context context) {
        this.icons = icons;
        this.context = context;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int size = context.getResources().getInteger(R.integer.advice_icon_height);
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        view.setImageDrawable(icons.get(position));
        return view;
    }
}
