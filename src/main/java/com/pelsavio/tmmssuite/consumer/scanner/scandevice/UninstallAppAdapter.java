package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.appmanager.Stoppable;
import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The recommended removals with a check box each; the listener hears of every change of the
 * selection.
 */
public class UninstallAppAdapter extends BaseAdapter {
    private final ArrayList<VirusAppInfo> apps;
    private final Context context;
    private final Set<VirusAppInfo> selected = new HashSet<VirusAppInfo>();
    private Stoppable listener;

    public UninstallAppAdapter(ArrayList<VirusAppInfo> apps, Context context) {
        this.apps = apps;
        this.context = context;
    }

    public void setListener(Stoppable listener) {
        this.listener = listener;
    }

    public void setAllChecked(boolean checked) {
        selected.clear();
        if (checked) {
            selected.addAll(apps);
        }
        notifyDataSetChanged();
    }

    public List<VirusAppInfo> getSelectedApps() {
        List<VirusAppInfo> list = new ArrayList<VirusAppInfo>();
        for (VirusAppInfo info : apps) {
            if (selected.contains(info)) {
                list.add(info);
            }
        }
        return list;
    }

    public int getSelectedCount() {
        return getSelectedApps().size();
    }

    public void removeByPackage(String packageName) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (apps.get(i).getType() != 2 && packageName != null && packageName.equals(apps.get(i).getPackageName())) {
                selected.remove(apps.remove(i));
            }
        }
        notifyDataSetChanged();
    }

    public void removeByPath(String path) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (path != null && path.equals(apps.get(i).getFilePath())) {
                selected.remove(apps.remove(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.scanner_risk_item, parent, false);
        final VirusAppInfo info = apps.get(position);
        VirusAppAdapter.bindRow((Activity) context, info, (ImageView) view.findViewById(R.id.scanner_item_icon),
                (TextView) view.findViewById(R.id.scanner_item_name), (TextView) view.findViewById(R.id.scanner_item_desc));
        view.findViewById(R.id.scanner_item_action).setVisibility(View.GONE);
        CheckBox check = (CheckBox) view.findViewById(R.id.scanner_item_check);
        check.setOnCheckedChangeListener(null);
        check.setChecked(selected.contains(info));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    selected.add(info);
                } else {
                    selected.remove(info);
                }
                if (listener != null) {
                    listener.stop();
                }
            }
        });
        return view;
    }
}
