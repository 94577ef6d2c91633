package com.pelsavio.appmanager.ui;

import android.app.Activity;
import android.view.View;

import com.pelsavio.appmanager.info.AppStatusInfo;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.util.FileRemover;

import java.util.Iterator;

/**
 * Pre-installed apps, enabled and disabled; running ones (system flag set by the scan) carry their
 * memory in the code size.
 */
public class AppListAdapter2 extends AppGroupAdapter<AppStatusInfo> {

    public AppListAdapter2(Activity activity) {
        super(activity, activity.getString(R.string.enabled), activity.getString(R.string.disabled));
    }

    @Override
    protected int groupOf(AppStatusInfo app) {
        return app.isEnabled() ? 0 : 1;
    }

    @Override
    protected void bindChild(ViewHolder holder, AppStatusInfo app) {
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getAppName());
        holder.desc.setText(FileRemover.formatSize(app.getCacheSize()));
        holder.size.setText(app.isSystem() ? FileRemover.formatSize(app.getCodeSize()) : "");
        holder.checkBox.setVisibility(View.GONE);
    }

    public void addApp(AppStatusInfo app, boolean sortNow) {
        add(app, sortNow);
    }

    public void notifyScanFinished() {
        sortWith(new AppStatusInfo.ByCodeSize());
    }

    public long getTotalMemory() {
        long total = 0;
        for (AppStatusInfo app : allItems()) {
            if (app.isSystem()) {
                total += app.getCodeSize();
            }
        }
        return total;
    }

    public void removeApp(String packageName) {
        for (com.pelsavio.appmanager.info.ApkGroup<AppStatusInfo> group : groups) {
            for (Iterator<AppStatusInfo> it = group.items.iterator(); it.hasNext(); ) {
                if (it.next().getPkgName().equals(packageName)) {
                    it.remove();
                }
            }
        }
        notifyDataSetChanged();
    }
}
