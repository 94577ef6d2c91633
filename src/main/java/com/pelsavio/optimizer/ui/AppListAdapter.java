/*
 * Backs a list view of AppInfo rows, each showing an icon, a label, an optional formatted memory
 * size and a checkbox. The adapter keeps the caller's list by reference, so setAppChecked changes
 * those same AppInfo objects and getCheckedApps later reads the flags back from them. Both
 * setAppChecked and setCheckboxesDisabled call notifyDataSetChanged, which makes getView re-bind
 * every visible row.
 */
package com.pelsavio.optimizer.ui;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
	private List<AppInfo> apps = new ArrayList<AppInfo>();
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	private ViewHolder holder;
	private boolean checkboxesDisabled = false;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Assigning appList replaces the empty list created at the field, so later changes the caller
	 * makes to appList show up here.
	 */
	public AppListAdapter(Context context, List<AppInfo> appList) {
		apps.clear();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.apps = appList;
		this.context = context;
	}

	public List<AppInfo> getCheckedApps() {
		List<AppInfo> checkedApps = new ArrayList<AppInfo>();

		if (apps != null) {
			for (AppInfo appInfo : apps) {
				if (appInfo.checked)
					checkedApps.add(appInfo);
			}
		}
		return checkedApps;
	}

	public void setAppChecked(int pos, boolean checked) {
		AppInfo appInfo = apps.get(pos);
		appInfo.checked = checked;

		notifyDataSetChanged();
	}

	public void setCheckboxesDisabled(boolean disabled) {
		checkboxesDisabled = disabled;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int pos) {
		return apps.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is just the position, so ids follow row order and are not stable if the list is
		// reordered.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		AppInfo appInfo = apps.get(pos);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.optimizer_app_item_layout, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.app_image);
			holder.name = (TextView) convertView.findViewById(R.id.app_name);
			holder.memorySize = (TextView) convertView.findViewById(R.id.memory_size);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.process_checkbox);

			// Storing the holder in the tag lets recycled views skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.icon.setImageDrawable(appInfo.getIcon());
		holder.name.setText(appInfo.getLabel());

		// The size is hidden in two cases: outside dev mode on SDK levels above M, and in dev mode
		// when no size was measured (<= 0); e.g. dev mode with a size of 0 hides it.
		if( ( !PreferenceManager2.isDevMode() && Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
				|| (PreferenceManager2.isDevMode() && appInfo.getMemorySize() <= 0) ) {
			holder.memorySize.setVisibility(View.GONE);
		} else {
			holder.memorySize.setVisibility(View.VISIBLE);
			holder.memorySize.setText(MemoryUtil.formatSize(context, appInfo.getMemorySize()));
		}


		// Each state below is set in both branches because convertView may be recycled and would
		// otherwise keep the previous row's checkbox state.
		if (appInfo.checked) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		if (checkboxesDisabled) {
			holder.checkBox.setEnabled(false);
		} else {
			holder.checkBox.setEnabled(true);
		}

		if (appInfo.checkBoxHidden) {
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView memorySize;
		CheckBox checkBox;
	}
}
