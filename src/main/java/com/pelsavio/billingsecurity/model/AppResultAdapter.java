/*
 * Shows scan findings in a RecyclerView, one line of text per VirusAppInfo. onCreateViewHolder
 * delegates to createHolder, which inflates the row and registers the adapter as the row's click
 * listener. onBindViewHolder delegates to bindHolder, which writes a localized message and tags
 * the row with its position. A click reads that tag back and passes the view and position to the
 * registered OnItemClickListener, if there is one.
 */
package com.pelsavio.billingsecurity.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.scaninfo.ThreatLabel;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.VirusAppInfo;

import java.util.ArrayList;

public class AppResultAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public TextView resultText;

        public AppViewHolder(View itemView) {
            super(itemView);
            resultText = (TextView) itemView.findViewById(R.id.tv_app_scan);
        }
    }

    private OnItemClickListener listener = null;
    private Context context;
    /**
     * Backing list, read by position on each bind and by size in getItemCount; it must not be
     * null.
     */
    private ArrayList<VirusAppInfo> apps;

    public AppResultAdapter(Context context, ArrayList<VirusAppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    public AppViewHolder createHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payguard_result_app_adapter, parent, false);
        AppViewHolder vh = new AppViewHolder(v);
        // One adapter instance listens to every row, so onClick can tell rows apart only by the
        // tag set in bindHolder.
        v.setOnClickListener(this);
        return vh;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    // Replace the contents of a view (invoked by the layout manager)
    public void bindHolder(AppViewHolder holder, int position) {
        VirusAppInfo appInfo = apps.get(position);
        String label = null;
        String threatLabel = appInfo.getThreatLabel();
        String finalString = null;
        // Entries of type 1 are shown by file name, and all others by app label.
        if (appInfo.getType() == 1) {
            label = appInfo.getFileName();
        } else {
            label = appInfo.getAppLabel();
        }
        // With a null or empty threat label, the text is cleared.
        if(!TextUtils.isEmpty(threatLabel)) {
            // The checks run in a fixed order and the first match wins: a label that is both
            // ransomware and fake gets the ransomware text, and any other non-empty label falls
            // through to the malware text.
            ThreatLabel threatlabel = new ThreatLabel(threatLabel);
            if(threatlabel.isRansomware()) {
                finalString = String.format(context.getString(R.string.payguard_app_result_ransomware), label);
                holder.resultText.setText(finalString);
            }else if (threatlabel.isFake()) {
                finalString = String.format(context.getString(R.string.payguard_app_result_fake), label);
                holder.resultText.setText(finalString);
            } else if (threatlabel.isPua()) {
                finalString = String.format(context.getString(R.string.payguard_app_result_pua), label);
                holder.resultText.setText(finalString);
            } else {
                finalString = String.format(context.getString(R.string.payguard_app_result_malware), label);
                holder.resultText.setText(finalString);
            }
        } else {
            holder.resultText.setText("");
        }
        // the position is read back in onClick
        holder.itemView.setTag(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns holders built by createHolder.
        bindHolder((AppViewHolder)holder, position);
    }

    @Override
    public void onClick(View view) {
        if(listener != null) {
            // The tag is an Integer set in bindHolder and is unboxed here; with no listener
            // registered, the click is ignored.
            listener.onItemClick(view, (int)view.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


}
