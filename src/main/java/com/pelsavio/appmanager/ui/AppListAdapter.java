package com.pelsavio.appmanager.ui;

import android.app.usage.UsageStats;
import android.os.Build;
import android.widget.CompoundButton;

import com.pelsavio.appmanager.info.AppInfo;
import com.pelsavio.appmanager.info.RecentAppInfo;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.util.FileRemover;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Installed apps that can be uninstalled, with their last use.
 */
public class AppListAdapter extends AppGroupAdapter<RecentAppInfo> {

    public AppListAdapter(AppUninstallFragment fragment) {
        super(fragment.getActivity(), fragment.getString(R.string.app_manager_tab_uninstall));
    }

    @Override
    protected int groupOf(RecentAppInfo app) {
        return 0;
    }

    @Override
    protected void bindChild(ViewHolder holder, final RecentAppInfo app) {
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getAppName());
        holder.desc.setText(app.getFrequency().toString());
        holder.size.setText(FileRemover.formatSize(app.getDataSize()));
        holder.checkBox.setChecked(app.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                app.setSelected(checked);
                selectionChanged();
            }
        });
    }

    public void addApp(RecentAppInfo app, boolean sortNow) {
        add(app, sortNow);
    }

    public int getAppCount() {
        return allItems().size();
    }

    public long getTotalSize() {
        long total = 0;
        for (RecentAppInfo app : allItems()) {
            total += app.getDataSize();
        }
        return total;
    }

    public void sort(SortMode mode, boolean asc) {
        sortWith(mode == SortMode.Name ? new AppInfo.ByName(asc)
                : mode == SortMode.Size ? new AppInfo.ByDataSize(asc) : new RecentAppInfo.ByLastUsedTime(asc));
    }

    public void removePackage(String packageName) {
        for (Iterator<RecentAppInfo> it = groups.get(0).items.iterator(); it.hasNext(); ) {
            if (it.next().getPkgName().equals(packageName)) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /** Takes the later of the known last use and the system's. */
    public void setUsageStats(Map<String, UsageStats> usage) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        for (RecentAppInfo app : allItems()) {
            UsageStats stats = usage.get(app.getPkgName());
            if (stats != null && stats.getLastTimeUsed() > app.getLastUsedTime()) {
                app.setLastUsedTime(stats.getLastTimeUsed());
            }
        }
        notifyDataSetChanged();
    }

    public List<RecentAppInfo> getSelectedApps() {
        List<RecentAppInfo> selected = new ArrayList<RecentAppInfo>();
        for (RecentAppInfo app : allItems()) {
            if (app.isSelected()) {
                selected.add(app);
            }
        }
        return selected;
    }
}
