package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The risks of the result screen. A row opens its detail (request 1); its button uninstalls the
 * app or deletes the file, and a file that cannot be deleted goes to OnDeleteFailedListener.
 */
public class VirusAppAdapter extends RecyclerView.Adapter<VirusAppAdapter.Holder> {

    public interface OnDeleteFailedListener {
        void onDeleteFailed(String path);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView desc;
        final Button action;

        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.scanner_item_icon);
            name = (TextView) view.findViewById(R.id.scanner_item_name);
            desc = (TextView) view.findViewById(R.id.scanner_item_desc);
            action = (Button) view.findViewById(R.id.scanner_item_action);
            view.findViewById(R.id.scanner_item_check).setVisibility(View.GONE);
        }
    }

    private final ArrayList<VirusAppInfo> apps;
    private final Activity activity;

    public <A extends Activity & OnDeleteFailedListener> VirusAppAdapter(ArrayList<VirusAppInfo> apps, A activity) {
        this.apps = apps;
        this.activity = activity;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.scanner_risk_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final VirusAppInfo info = apps.get(position);
        bindRow(activity, info, holder.icon, holder.name, holder.desc);
        holder.action.setText(info.getType() == 2 ? R.string.delete : R.string.must_button_uninstall);
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.getType() == 2) {
                    String path = info.getFilePath();
                    if (new File(path).delete()) {
                        ScanViewModelFactory.createVirusScanner(activity).removeEntry(path);
                        ScanUtils.recordUsage(activity);
                        removeByPath(path);
                    } else {
                        ((OnDeleteFailedListener) activity).onDeleteFailed(path);
                    }
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + info.getPackageName())));
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ScanDetailActivity.class);
                intent.putExtra("KEY_VIRUS_NAME", info.getVirusName());
                intent.putExtra("KEY_PACKAGE_NAME", info.getPackageName());
                intent.putExtra("KEY_APP_NAME", info.getAppName());
                intent.putExtra("KEY_LEAK_BITS", info.getLeakBits());
                intent.putExtra("KEY_FILE_PATH", info.getFilePath());
                intent.putExtra("KEY_TYPE", info.getType());
                intent.putExtra("KEY_VIRUS_TYPE", info.getVirusType());
                intent.putExtra("KEY_NEW_ADD_LEAK_BITS", info.getNewAddLeakBits());
                intent.putExtra("KEY_NEW_ADD_LEAK_LEVEL", info.getNewAddLeakLevel());
                intent.putExtra("KEY_FLAG", "FROM ScanningResultActivity");
                activity.startActivityForResult(intent, 1);
            }
        });
    }

    /** Fills a risk row: icon of the app (or the SD card), name, and the virus name or privacy risk. */
    static void bindRow(Activity activity, VirusAppInfo info, ImageView icon, TextView name, TextView desc) {
        try {
            icon.setImageDrawable(info.getType() == 2 ? activity.getResources().getDrawable(R.drawable.icon_sd_card)
                    : activity.getPackageManager().getApplicationIcon(info.getPackageName()));
        } catch (Exception e) {
            icon.setImageResource(R.drawable.icon_sd_card);
        }
        name.setText(TextUtils.isEmpty(info.getAppName()) ? info.getPackageName() : info.getAppName());
        desc.setText(TextUtils.isEmpty(info.getVirusName()) ? activity.getString(R.string.scanner_privacy_risk)
                : info.getVirusName());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void removeByPath(String path) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (path != null && path.equals(apps.get(i).getFilePath())) {
                apps.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public void removeByPackage(String packageName) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (apps.get(i).getType() != 2 && packageName != null && packageName.equals(apps.get(i).getPackageName())) {
                apps.remove(i);
            }
        }
        notifyDataSetChanged();
    }
}
