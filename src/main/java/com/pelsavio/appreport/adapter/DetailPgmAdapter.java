/*
 * Lists per-app risk records as a head row for each app, followed by that app's risk rows. setData
 * sorts a copy of the app items, the view model flattens them into typed rows, and the
 * RecyclerView callbacks create and fill holders by that type. Type 0 is a head showing the app's
 * icon, label and count; type 1 is a risk row showing its name and time. Dividers depend only on
 * where a row sits in the whole list.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.appreport.model.AppIconItem;
import com.pelsavio.appreport.model.PgmDetailItem;
import com.pelsavio.appreport.viewmodel.DetailPGMViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.DateTextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DetailPgmAdapter  extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private DetailPGMViewModel viewModel;
    /**
     * Sorted copy of the last list given to setData.
     */
    private List<AppIconItem> results;
    private List<PgmDetailItem> items;

    public DetailPgmAdapter(Context context, DetailPGMViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Uses the singular text only for exactly 1; any other number, 0 included, uses the
     * non-singular text. The number goes in as a string, and Html.fromHtml styles any markup in
     * the resource.
     */
    private Spanned buildDescription(final int result) {
        Spanned desc;
        if (result == 1) {
            desc = Html.fromHtml(String.format(context.getResources().getString(R.string.report_banking_desc_singular),
                    "" + result));
        } else {
            desc = Html.fromHtml(String.format(context.getResources().getString(R.string.report_banking_desc_non_singular),
                    "" + result));
        }

        return desc;
    }

    public void setData(final List<AppIconItem> scans) {
        this.results = new ArrayList<>(scans);
        // Sorting uses the items' natural order, so AppIconItem's compareTo decides the order of
        // the groups before buildRows flattens them. setData itself does not call any notify
        // method.
        Collections.sort(results);
        this.items = viewModel.buildRows(results);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return (items == null ? 0 : items.get(position).getType());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (items == null || items.size() <= position) {
            return;
        }

        PgmDetailItem item = items.get(position);

        if (viewHolder instanceof PgmHeadViewHolder) {
            PgmHeadViewHolder holder = (PgmHeadViewHolder) viewHolder;
            holder.iconView.setImageDrawable(item.getApp().getIcon());
            // The app's getPriority value is the number shown in the head's description.
            holder.numView.setText(buildDescription(item.getApp().getPriority()));
            holder.titleView.setText(item.getApp().getLabel());

            // The top divider separates this head from the rows above it, so the first row has
            // none. dividerHead shows only when a head is the very last row, which happens when
            // its app has no risk rows after it.
            if (position > 0) {
                holder.dividerLayout.setVisibility(View.VISIBLE);
            } else {
                holder.dividerLayout.setVisibility(View.GONE);
            }

            if (position == items.size() - 1) {
                holder.dividerHead.setVisibility(View.VISIBLE);
            } else {
                holder.dividerHead.setVisibility(View.GONE);
            }

        } else if (viewHolder instanceof PgmRiskViewHolder) {
            PgmRiskViewHolder holder = (PgmRiskViewHolder) viewHolder;
            // getTime is read as milliseconds since the epoch, then formatted as a local date and
            // a local time joined by a space.
            String dateTxt = DateTextFormatter.formatLocalDate(context, new Date(item.getRisk().getTime()));
            String timeTxt = DateTextFormatter.formatLocalTime(context, new Date(item.getRisk().getTime()));
            holder.timeView.setText(dateTxt+ " " + timeTxt);
            holder.typeView.setText(item.getRisk().getName());

            // Only the last row of the whole list gets the bottom divider.
            if (position == items.size() - 1) {
                holder.dividerBottom.setVisibility(View.VISIBLE);
            } else {
                holder.dividerBottom.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        // Type 1 builds a risk holder; 0 and any other type fall back to a head holder.
        switch (viewType) {
            case 0:
            default:
                view = inflater.inflate(R.layout.recycler_item_report_app_detail_head, null);
                return new PgmHeadViewHolder(view);
            case 1:
                view = inflater.inflate(R.layout.recycler_item_report_pgm_risk, null);
                return new PgmRiskViewHolder(view);
        }
    }

    class PgmHeadViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout iconLayout;
        private ImageView disabledIcon;
        private ImageView iconView;
        private TextView numView;
        private TextView titleView;
        private View dividerHead;
        private RelativeLayout dividerLayout;
        public PgmHeadViewHolder(@NonNull View itemView) {
            super(itemView);

            iconLayout = itemView.findViewById(R.id.rl_icon);
            // The background and the hidden disabled icon are set once here, because binding never
            // changes them.
            iconLayout.setBackgroundResource(R.drawable.background_round_shape_report_pgm);
            disabledIcon = itemView.findViewById(R.id.img_disabled);
            disabledIcon.setVisibility(View.GONE);
            iconView = itemView.findViewById(R.id.img_icon);
            titleView = itemView.findViewById(R.id.tv_scan_title);
            numView = itemView.findViewById(R.id.tv_scan_num);
            dividerHead = itemView.findViewById(R.id.divider_app_head);
            dividerLayout = itemView.findViewById(R.id.rl_divider);
        }
    }

    class PgmRiskViewHolder extends RecyclerView.ViewHolder {
        TextView typeView;
        TextView timeView;
        View dividerBottom;
        public PgmRiskViewHolder(@NonNull View itemView) {
            super(itemView);
            typeView = itemView.findViewById(R.id.tv_risk_desc);
            timeView = itemView.findViewById(R.id.tv_risk_time);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);
        }
    }
}
