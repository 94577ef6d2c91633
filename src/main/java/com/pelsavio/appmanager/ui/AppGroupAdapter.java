package com.pelsavio.appmanager.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pelsavio.appmanager.info.ApkGroup;
import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grouped list of the app manager: group headers from app_manager_group, rows from
 * app_manager_item.
 */
abstract class AppGroupAdapter<T> extends BaseExpandableListAdapter {
    protected final Context context;
    protected final List<ApkGroup<T>> groups = new ArrayList<ApkGroup<T>>();
    protected AppManagerBaseFragment listener;
    private Comparator comparator;

    AppGroupAdapter(Context context, String... titles) {
        this.context = context;
        for (String title : titles) {
            groups.add(new ApkGroup<T>(title));
        }
    }

    public void setListener(AppManagerBaseFragment listener) {
        this.listener = listener;
    }

    /** Index of the group an item belongs to. */
    protected abstract int groupOf(T item);

    protected abstract void bindChild(ViewHolder holder, T item);

    protected void add(T item, boolean sortNow) {
        groups.get(groupOf(item)).items.add(item);
        if (sortNow) {
            sortWith(comparator);
        } else {
            notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    protected void sortWith(Comparator comparator) {
        this.comparator = comparator;
        if (comparator != null) {
            for (ApkGroup<T> group : groups) {
                Collections.sort(group.items, comparator);
            }
        }
        notifyDataSetChanged();
    }

    protected List<T> allItems() {
        List<T> all = new ArrayList<T>();
        for (ApkGroup<T> group : groups) {
            all.addAll(group.items);
        }
        return all;
    }

    protected void selectionChanged() {
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public void clear() {
        for (ApkGroup<T> group : groups) {
            group.items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_manager_group, parent, false);
        ApkGroup<T> group = groups.get(groupPosition);
        group.setGroupView(view);
        GroupViewBinder.bindGroup(view, group);
        GroupViewBinder.setExpanded(view, isExpanded);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_manager_item, parent, false);
        ViewHolder holder = view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : new ViewHolder(view);
        holder.checkBox.setOnCheckedChangeListener(null);
        bindChild(holder, groups.get(groupPosition).items.get(childPosition));
        return view;
    }
}
