package com.pelsavio.appmanager.ui;

import android.widget.CompoundButton;

import com.pelsavio.appmanager.info.ApkFileInfo;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.util.FileRemover;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * APK files found on storage, in two groups: not installed, and installed (same, newer or older).
 */
public class ApkListAdapter extends AppGroupAdapter<ApkFileInfo> {

    public ApkListAdapter(AppAPKFragment fragment) {
        super(fragment.getActivity(), fragment.getString(R.string.apk_group_not_installed),
                fragment.getString(R.string.apk_group_installed));
    }

    @Override
    protected int groupOf(ApkFileInfo apk) {
        return apk.getInstallState() == null || apk.getInstallState() == ApkFileInfo.InstallState.UNINSTALLED ? 0 : 1;
    }

    @Override
    protected void bindChild(ViewHolder holder, final ApkFileInfo apk) {
        holder.icon.setImageDrawable(apk.getIcon());
        holder.name.setText(apk.getAppName());
        holder.desc.setText(apk.getDescription());
        holder.size.setText(FileRemover.formatSize(apk.getApkSize()));
        holder.checkBox.setChecked(apk.isChecked());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                apk.setChecked(checked);
                selectionChanged();
            }
        });
    }

    public void addApk(ApkFileInfo apk, boolean sortNow) {
        if (apk != null) {
            add(apk, sortNow);
        }
    }

    public int getApkCount() {
        return allItems().size();
    }

    public long getTotalSize() {
        long total = 0;
        for (ApkFileInfo apk : allItems()) {
            total += apk.getApkSize();
        }
        return total;
    }

    public void sort(SortMode mode, boolean asc) {
        sortWith(mode == SortMode.Name ? new ApkFileInfo.ByName(asc)
                : mode == SortMode.Size ? new ApkFileInfo.BySize(asc) : new ApkFileInfo.ByFilePath(asc));
    }

    public List<ApkFileInfo> getSelectedApks() {
        List<ApkFileInfo> selected = new ArrayList<ApkFileInfo>();
        for (ApkFileInfo apk : allItems()) {
            if (apk.isChecked()) {
                selected.add(apk);
            }
        }
        return selected;
    }

    public List<String> getSelectedPaths() {
        List<String> paths = new ArrayList<String>();
        for (ApkFileInfo apk : getSelectedApks()) {
            paths.add(apk.getFilePath());
        }
        return paths;
    }

    public void removeApk(String path) {
        for (com.pelsavio.appmanager.info.ApkGroup<ApkFileInfo> group : groups) {
            for (Iterator<ApkFileInfo> it = group.items.iterator(); it.hasNext(); ) {
                if (it.next().getFilePath().equals(path)) {
                    it.remove();
                }
            }
        }
        selectionChanged();
    }

    public void selectAll(boolean checked) {
        for (ApkFileInfo apk : allItems()) {
            apk.setChecked(checked);
        }
        selectionChanged();
    }

    public List<String> getApkPathsForPackage(String packageName) {
        List<String> paths = new ArrayList<String>();
        for (ApkFileInfo apk : allItems()) {
            if (packageName != null && packageName.equals(apk.getPkgName())) {
                paths.add(apk.getFilePath());
            }
        }
        return paths;
    }

    /** Replaces the entry with the same path, which may move it to the other group. */
    public void updateApk(ApkFileInfo apk) {
        if (apk == null) {
            return;
        }
        for (com.pelsavio.appmanager.info.ApkGroup<ApkFileInfo> group : groups) {
            for (Iterator<ApkFileInfo> it = group.items.iterator(); it.hasNext(); ) {
                if (it.next().getFilePath().equals(apk.getFilePath())) {
                    it.remove();
                }
            }
        }
        add(apk, true);
    }
}
