/*
 * Turns a list of app usage groups into a scrolling report. setData copies the groups, the view
 * model flattens them into rows, and the RecyclerView callbacks read that row list to pick a
 * layout for each row and fill it. Each row's view type drives both onCreateViewHolder, which
 * picks the layout, and onBindViewHolder, which recognises the holder class and reads the row's
 * group or app entry. Divider visibility depends on the types of the neighbouring rows, so binding
 * reads the rows around the bound position as well as the position itself.
 */
package com.pelsavio.appreport.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.appreport.model.AppUsageEntry;
import com.pelsavio.appreport.model.AppUsageGroup;
import com.pelsavio.appreport.model.AppUsageSlot;
import com.pelsavio.appreport.viewmodel.DetailAppViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.util.DateTextFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the app report rows as one flat list that the view model builds from the scan groups. Each
 * row's view type is 0 for a head, 1 for a risk entry and 2 for a description.
 * onCreateViewHolder must keep the same mapping.
 */
public class DetailAppAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private DetailAppViewModel viewModel;
    /**
     * Copy of the last list given to setData; buildRows reads it whenever the rows are rebuilt.
     */
    private List<AppUsageGroup> scanResults;
    /**
     * Flattened rows the RecyclerView shows; null until setData is called, and while null the item
     * count is 0.
     */
    private List<AppUsageSlot> items;

    public DetailAppAdapter(Context context, DetailAppViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Picks the singular text only when the count is exactly 1, so 0 and every other value use the
     * non-singular text. The count goes into the format as a string, and Html.fromHtml turns any
     * markup in the resource into styled text. For example, 3 fills the non-singular text with
     * "3".
     */
    private Spanned buildDescription(final int result) {
        Spanned desc;
        if (result == 1) {
            desc = Html.fromHtml(String.format(context.getResources().getString(R.string.report_app_scan_desc_singular),
                    "" + result));
        } else {
            desc = Html.fromHtml(String.format(context.getResources().getString(R.string.report_app_scan_desc_non_singular),
                    "" + result));
        }

        return desc;
    }

    private void updateItems() {
        items = viewModel.buildRows(scanResults);
    }

    public void setData(final List<AppUsageGroup> scans) {
        // Copies the list so later changes to the caller's list leave the rows alone; a null list
        // throws here. setData itself does not call any notify method on the adapter.
        this.scanResults = new ArrayList<>(scans);
        updateItems();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // With no rows the count is 0, so the fallback 0 only keeps the method defined.
        return (items == null ? 0 : items.get(position).getViewType());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // A position past the end of the rows binds nothing and leaves the holder as it was.
        if (items == null || items.size() <= position) {
            return;
        }

        AppUsageSlot slot = items.get(position);

        if (viewHolder instanceof ScanHeadViewHolder) {
            ScanHeadViewHolder holder = (ScanHeadViewHolder) viewHolder;
            // The disabled icon is shown only for groups whose isFlagged is false.
            if (slot.getGroup().isFlagged()) {
                holder.disabledIcon.setVisibility(View.GONE);
            } else {
                holder.disabledIcon.setVisibility(View.VISIBLE);
            }

            holder.numView.setText(buildDescription(slot.getGroup().getAppCount()));
            // getTotalTime picks one of three titles for the values 0, 1 and 2; other values set
            // no title.
            switch (slot.getGroup().getTotalTime()) {
                case 0:
                    holder.titleView.setText(R.string.gp_blocker_setting_primary);
                    break;
                case 1:
                    holder.titleView.setText(R.string.realtimescan);
                    break;
                case 2:
                    holder.titleView.setText(R.string.report_app_manual_scan_title);
                    break;
                default:
                    break;
            }

            // The head divider is hidden when a risk row follows
            int next = position + 1;
            // The bounds check matters when the head is the last row: there is then no next row,
            // and the divider stays visible.
            if (next < items.size() && items.get(next).getViewType() == 1) {
                holder.dividerHead.setVisibility(View.GONE);
            } else {
                holder.dividerHead.setVisibility(View.VISIBLE);
            }

        } else if (viewHolder instanceof RiskViewHolder) {
            RiskViewHolder holder = (RiskViewHolder) viewHolder;
            AppUsageEntry entry = slot.getApp();
            String dateTxt = DateTextFormatter.formatLocalDate(context, new Date(entry.getLastUsed()));
            String timeTxt = DateTextFormatter.formatLocalTime(context, new Date(entry.getLastUsed()));
            holder.virusTimeView.setText(dateTxt + " " + timeTxt);

            // Name fallback: the installed app name first, then the entry's stored name, then the
            // package name, each taken only when the one before is null or empty. For example, an
            // entry with no installed app name and no stored name shows its package name.
            String appName = PackageUtils.getAppName(entry.getPackageName());
            if (appName == null || appName.isEmpty()) {
                appName = entry.getName();
            }
            if (appName == null || appName.isEmpty()) {
                appName = entry.getPackageName();
            }

            String txt;
            // getLaunchCount picks one of four result texts with the app name filled in. Any other
            // value returns before a text is set, while the date line above has already been set.
            switch (entry.getLaunchCount()) {
                case 1:
                    txt = String.format(context.getResources().getString(R.string.payguard_app_result_fake), appName);
                    holder.virusTypeView.setText(txt);
                    break;

                case 2:
                    txt = String.format(context.getResources().getString(R.string.payguard_app_result_pua), appName);
                    holder.virusTypeView.setText(txt);
                    break;

                case 3:
                    txt = String.format(context.getResources().getString(R.string.payguard_app_result_ransomware), appName);
                    holder.virusTypeView.setText(txt);
                    break;

                case 4:
                    txt = String.format(context.getResources().getString(R.string.payguard_app_result_malware), appName);
                    holder.virusTypeView.setText(txt);
                    break;

                default:
                    return;
            }

        } else if (viewHolder instanceof ScanDescViewHolder) {
            ScanDescViewHolder holder = (ScanDescViewHolder) viewHolder;

            // Uses the same 0, 1, 2 mapping of getTotalTime as the head's title, here to choose
            // the description text.
            switch (slot.getGroup().getTotalTime()) {
                case 0:
                    holder.descView.setText(R.string.report_app_pre_install_scan_desc);
                    break;
                case 1:
                    holder.descView.setText(R.string.report_app_real_time_scan_desc);
                    break;
                case 2:
                    holder.descView.setText(R.string.report_app_manual_scan_desc);
                    break;
                default:
                    break;
            }

            // The tail divider shows only right after a risk row, so a group with no risk rows (a
            // head, then its description) gets none. The bottom divider shows only under the last
            // row of the whole list.
            int pre = position - 1;
            if (pre >= 0 && pre < items.size() && items.get(pre).getViewType() == 1) {
                holder.dividerTail.setVisibility(View.VISIBLE);
            } else {
                holder.dividerTail.setVisibility(View.GONE);
            }
            if (position == items.size() - 1) {
                holder.dividerBottom.setVisibility(View.VISIBLE);
            } else {
                holder.dividerBottom.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int itemType) {
        View view;

        // Must mirror the row types: 1 is a risk row, 2 a description, and 0 or any unknown type
        // falls back to the head layout. Inflating with the parent but attachToRoot false lets the
        // layout's own parameters apply while RecyclerView adds the view itself.
        switch (itemType) {
            case 1:
                view = inflater.inflate(R.layout.recycler_item_report_app_detail_risk, viewGroup, false);
                return new RiskViewHolder(view);
            case 2:
                view = inflater.inflate(R.layout.recycler_item_report_app_detail_tail, viewGroup, false);
                return new ScanDescViewHolder(view);
            case 0:
            default:
                view = inflater.inflate(R.layout.recycler_item_report_app_detail_head, viewGroup, false);
                return new ScanHeadViewHolder(view);
        }
    }

    class ScanHeadViewHolder extends RecyclerView.ViewHolder {
        private TextView numView;
        private TextView titleView;
        private ImageView disabledIcon;
        private View dividerHead;

        public ScanHeadViewHolder(@NonNull View itemView) {
            super(itemView);

            disabledIcon = itemView.findViewById(R.id.img_disabled);
            titleView = itemView.findViewById(R.id.tv_scan_title);
            numView = itemView.findViewById(R.id.tv_scan_num);
            dividerHead = itemView.findViewById(R.id.divider_app_head);
        }
    }

    class RiskViewHolder extends RecyclerView.ViewHolder {
        TextView virusTypeView;
        TextView virusTimeView;

        public RiskViewHolder(@NonNull View itemView) {
            super(itemView);

            virusTypeView = itemView.findViewById(R.id.tv_virus_type);
            virusTimeView = itemView.findViewById(R.id.tv_virus_time);
        }
    }

    class ScanDescViewHolder extends RecyclerView.ViewHolder {
        private TextView descView;
        private View dividerTail;
        private View dividerBottom;

        public ScanDescViewHolder(@NonNull View itemView) {
            super(itemView);

            descView = itemView.findViewById(R.id.tv_scan_desc);
            dividerTail = itemView.findViewById(R.id.divider_app_tail);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);
        }
    }
}
