/*
 * Lists Wi-Fi check results grouped by category. setData sorts a copy of the categories, the view
 * model flattens them into rows, and the RecyclerView callbacks build and fill a holder for each
 * row type. Type 0 is a head with the category name and a risk summary; type 1 is a risk row with
 * its time and one of two risk texts. Divider visibility depends on where a row sits in the whole
 * list.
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

import com.pelsavio.appreport.model.CategoryItem;
import com.pelsavio.appreport.model.WifiDetailItem;
import com.pelsavio.appreport.viewmodel.DetailWifiViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.DateTextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DetailWifiAdapter  extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private DetailWifiViewModel viewModel;
    /**
     * Sorted copy of the last list given to setData.
     */
    private List<CategoryItem> wifiResults;
    /**
     * Flattened rows; null until setData is called, which gives a count of 0.
     */
    private List<WifiDetailItem> items;

    public DetailWifiAdapter(Context context, DetailWifiViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
        inflater = LayoutInflater.from(context);
    }

    /**
     * getSortOrder chooses the text: 0 gives the no-risk text filled with getCount, 1 gives the
     * singular text, and any other value gives the non-singular text filled with getSortOrder as a
     * string. For example, a sort order of 2 shows the non-singular text with "2". Html.fromHtml
     * styles any markup in the resulting string.
     */
    private Spanned buildDescription(final CategoryItem item) {
        Spanned desc;
        if (item.getSortOrder() == 0) {
            desc = Html.fromHtml(String.format(context.getResources().getString(R.string.report_wifi_no_risk_found),
                    item.getCount()));
        } else if (item.getSortOrder() == 1) {
            desc = Html.fromHtml(String.format(context.getResources().getString(R.string.report_wifi_risk_found_singular),
                    "" + item.getSortOrder()));
        } else {
            desc = Html.fromHtml(String.format(context.getResources().getString(R.string.report_wifi_risk_found_non_singular),
                    "" + item.getSortOrder()));
        }

        return desc;
    }

    private void updateItems() {
        items = viewModel.buildRows(wifiResults);
    }

    public void setData(final List<CategoryItem> items) {
        this.wifiResults = new ArrayList<>(items);
        // The copy is sorted by CategoryItem's natural order before buildRows flattens it. setData
        // itself does not call any notify method.
        Collections.sort(wifiResults);
        updateItems();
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
        // A position past the end binds nothing.
        if (items == null || items.size() <= position) {
            return;
        }

        WifiDetailItem item = items.get(position);

        if (viewHolder instanceof WifiHeadViewHolder) {
            WifiHeadViewHolder holder = (WifiHeadViewHolder) viewHolder;
            holder.titleView.setText(item.getCategory().getName());
            holder.numView.setText(buildDescription(item.getCategory()));

            // The top divider separates a head from the group above it, so the first row lacks it.
            // dividerHead shows only for a head that ends the list with no risk rows after it.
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

        } else if (viewHolder instanceof WifiRiskViewHolder) {
            WifiRiskViewHolder holder = (WifiRiskViewHolder) viewHolder;

            // getDuration is read as milliseconds since the epoch and shown as a local date and
            // time separated by a space.
            String dateTxt = DateTextFormatter.formatLocalDate(context, new Date(item.getRisk().getDuration()));
            String timeTxt = DateTextFormatter.formatLocalTime(context, new Date(item.getRisk().getDuration()));
            holder.timeView.setText(dateTxt+ " " + timeTxt);

            // isForeground wins over isInteractive when both are true; when neither is true, no
            // text is set here.
            if (item.getRisk().isForeground()) {
                holder.descView.setText(R.string.wifi_scan_result_risk_found_mitm);
            } else if (item.getRisk().isInteractive()) {
                holder.descView.setText(R.string.wifi_scan_result_risk_found_encrypt);
            }

            // Only the last row of the list shows the bottom divider.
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
        // Type 1 gives a risk holder; 0 and any unknown type give a head holder.
        switch (viewType) {
            case 0:
            default:
                view = inflater.inflate(R.layout.recycler_item_report_app_detail_head, null);
                return new WifiHeadViewHolder(view);
            case 1:
                view = inflater.inflate(R.layout.recycler_item_report_wifi_detail_risk, null);
                return new WifiRiskViewHolder(view);
        }
    }

    class WifiHeadViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout iconLayout;
        private ImageView disabledIcon;
        private ImageView iconView;
        private TextView numView;
        private TextView titleView;
        private View dividerHead;
        private RelativeLayout dividerLayout;
        public WifiHeadViewHolder(@NonNull View itemView) {
            super(itemView);

            // The Wi-Fi background, the icon and the hidden disabled icon are fixed when the
            // holder is created, since binding sets only the texts and the dividers.
            iconLayout = itemView.findViewById(R.id.rl_icon);
            iconLayout.setBackgroundResource(R.drawable.background_round_shape_report_wifi);
            disabledIcon = itemView.findViewById(R.id.img_disabled);
            disabledIcon.setVisibility(View.GONE);
            iconView = itemView.findViewById(R.id.img_icon);
            iconView.setImageResource(R.drawable.icon_feature_wifi_checker_control);
            titleView = itemView.findViewById(R.id.tv_scan_title);
            numView = itemView.findViewById(R.id.tv_scan_num);
            dividerHead = itemView.findViewById(R.id.divider_app_head);
            dividerLayout = itemView.findViewById(R.id.rl_divider);
        }
    }

    class WifiRiskViewHolder extends RecyclerView.ViewHolder {
        View dividerView;
        TextView descView;
        TextView timeView;
        View dividerBottom;
        public WifiRiskViewHolder(@NonNull View itemView) {
            super(itemView);
            dividerView = itemView.findViewById(R.id.view_divider);
            descView = itemView.findViewById(R.id.tv_risk_desc);
            timeView = itemView.findViewById(R.id.tv_risk_time);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);
        }
    }
}
