/*
 * Lists WTP report data as app head rows and risk rows, and lets the user turn on protection for
 * an app from its head row. setReports copies and sorts the AppInfoItem list, then has the view
 * model build displayRows, which drive the item count, view types and binding. A tap on an
 * unprotected head row opens the upgrade screen, shows the shield or report dialog, or enables the
 * app directly, depending on license, permissions and whether WTP is active. The shield path
 * launches the permission screen and sets waitingForPermission, so onPermissionReturned must be
 * called on return to finish enabling pendingItemKey.
 */
package com.pelsavio.appreport.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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

import com.pelsavio.appreport.ReportHelper;
import com.pelsavio.appreport.WtpHelper;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.custom.widget.ReportDialog;
import com.pelsavio.appreport.model.AppInfoItem;
import com.pelsavio.appreport.model.DisplayRow;
import com.pelsavio.appreport.viewmodel.DetailWtpViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.DateTextFormatter;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * <pre>
 * Adapter used to render the WTP detail report list: app head rows and risk rows
 * </pre>
 */
public class WtpDetailAdapter extends RecyclerView.Adapter {
    /**
     * Holder for an app head row; its icon background depends on the adapter's reportType.
     */
    class HeadViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout iconLayout;
        private ImageView iconView;
        private TextView titleView;
        private TextView countView;
        private View bottomDividerView;
        private RelativeLayout dividerLayout;
        private RelativeLayout protectLayout;

        public HeadViewHolder(@NonNull View itemView) {
            super(itemView);
            iconLayout = itemView.findViewById(R.id.rl_icon);
            // Reads the outer reportType, fixed in the constructor, so every head row of one
            // adapter shares a background: 1 browser, 2 email, 3 social, 6 other, and any other
            // value keeps the layout's own background.
            switch (reportType) {
                case 1:
                    iconLayout.setBackgroundResource(R.drawable.background_round_shape_report_browser);
                    break;
                case 2:
                    iconLayout.setBackgroundResource(R.drawable.background_round_shape_report_email);
                    break;
                case 3:
                    iconLayout.setBackgroundResource(R.drawable.background_round_shape_report_social);
                    break;
                case 6:
                    iconLayout.setBackgroundResource(R.drawable.background_round_shape_report_other);
                    break;
                default:
                    break;
            }

            iconView = itemView.findViewById(R.id.img_icon);
            titleView = itemView.findViewById(R.id.tv_scan_title);
            countView = itemView.findViewById(R.id.tv_scan_num);
            bottomDividerView = itemView.findViewById(R.id.divider_bottom);
            dividerLayout = itemView.findViewById(R.id.rl_divider);
            protectLayout = itemView.findViewById(R.id.rl_protect);


        }
    }


    /**
     * Holder for one risk entry: its description, time, URL and bottom divider.
     */
    class RiskViewHolder extends RecyclerView.ViewHolder {
        TextView descView;
        TextView timeView;
        TextView urlView;
        View dividerView;

        public RiskViewHolder(@NonNull View itemView) {
            super(itemView);
            descView = itemView.findViewById(R.id.tv_risk_desc);
            timeView = itemView.findViewById(R.id.tv_risk_time);
            urlView = itemView.findViewById(R.id.tv_url);
            dividerView = itemView.findViewById(R.id.divider_bottom);
        }
    }

    /**
     * Rows built by the view model from reportItems; null until setReports runs, and while null
     * the list shows nothing.
     */
    private List<DisplayRow> displayRows;
    private DetailWtpViewModel viewModel;
    private ReportDialog shieldDialog;

    private List<AppInfoItem> reportItems;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Selects the head icon backgrounds and which dialog status is shown; set once by the
     * constructor.
     */
    private int reportType = 1;
    /**
     * The next three collections come from ReportDataManager, and the same objects are passed to
     * the WtpHelper calls below.
     */
    private List<String> selectedKeys;
    private List<String> trackedKeys;
    private HashSet<String> dismissedKeys;

    private Handler handler;
    private ReportDialog reportDialog;
    /**
     * Set when the permission screen is launched and cleared by onPermissionReturned, so a return
     * without a prior launch does nothing.
     */
    private boolean waitingForPermission = false;
    /**
     * Package name of the head row last tapped in the unlicensed path; the dialog callbacks and
     * onPermissionReturned act on this key.
     */
    private String pendingItemKey = "";

    public WtpDetailAdapter(Context context, int reportType, Handler handler, DetailWtpViewModel vm) {
        super();
        this.reportType = reportType;
        this.context = context;
        this.viewModel = vm;
        inflater = LayoutInflater.from(this.context);
        this.handler = handler;

        selectedKeys = ReportDataManager.getInstance().getEnabledPackages();
        trackedKeys = ReportDataManager.getInstance().getVpnBlockedPackages();
        dismissedKeys = ReportDataManager.getInstance().getEnabledPackageSet();
    }


    /**
     * Uses the singular text when the count is exactly 1 and the plural text otherwise (1 gives
     * the singular form, 5 the plural), inserts the count, then parses the result as HTML.
     */
    private Spanned buildBrowsingDescription(int priority) {
        int count = priority;
        String countStr = "" + count;
        String description = count == 1 ? String.format(context.getResources().getString(R.string.report_browsing_desc_singular), countStr) :
                String.format(context.getResources().getString(R.string.report_browsing_desc_non_singular), countStr);

        return Html.fromHtml(description);
    }

    private void showShieldDialog(int status, int reportType) {
        // A dialog already on screen is left alone. Otherwise one instance is created on first
        // use, and later calls only change its popup type while keeping the same listener.
        if (shieldDialog != null && shieldDialog.isShowing()) {
            return;
        }
        if (null == shieldDialog) {
            shieldDialog = new ReportDialog(context, null, status);
            shieldDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onConfirm(HashSet<String> keys) {
                    // Confirming turns WRS on and sends the user to the permission screen; the app
                    // itself is enabled later, in onPermissionReturned.
                    WtpSettings.getInstance().setWrsStatus(true);
                    launchPermissionActivity();
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            shieldDialog.setPopupType(status);
        }

        shieldDialog.showDialog();
    }

    private void showReportDialog(int status, String itemKey) {
        // Follows the same reuse rule as the shield dialog: one instance, created once, with its
        // popup type updated on later calls.
        if (reportDialog != null && reportDialog.isShowing()) {
            return;
        }

        if (null == reportDialog) {
            reportDialog = new ReportDialog(context, null, status);
            reportDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onConfirm(HashSet<String> keys) {
                    // Confirming turns WRS on and enables the pending app. It resets the VPN
                    // unless the key is in dismissedKeys, rebuilds and redraws the rows from
                    // reportItems, then sends message 2 to the handler.
                    WtpSettings.getInstance().setWrsStatus(true);
                    WtpHelper.setWtpAppEnabled(selectedKeys, pendingItemKey, true);
                    if (!dismissedKeys.contains(pendingItemKey)) {
                        WtpHelper.resetVpn(context);
                    }


                    setReports(reportItems);
                    notifyDataSetChanged();


                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            reportDialog.setPopupType(status);
        }

        reportDialog.showDialog();
    }

    private void refreshRows() {
        // Hands row layout to the view model; reportItems must already be set.
        displayRows = viewModel.buildRows(reportItems);
    }

    /**
     * Enables WTP and opens the permission screen; the pending item is handled in onPermissionReturned
     */
    private void launchPermissionActivity() {
        // The flag is set before launching so that onPermissionReturned knows the return comes
        // from this launch.
        waitingForPermission = true;
        WtpHelper.setWtpEnabled(context, true);

        Intent intent = new Intent(context, AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_content_shield");

        context.startActivity(intent);
    }

    public void onPermissionReturned() {
        if (waitingForPermission) {
            waitingForPermission = false;

                // enable WTP and VPN
                WtpHelper.setWtpAppEnabled(selectedKeys, pendingItemKey, true);

                // The VPN is reset only for keys missing from dismissedKeys.
                if (!dismissedKeys.contains(pendingItemKey)) {
                    WtpHelper.resetVpn(context);
                }

                // recover reports
                Collections.sort(reportItems);
                notifyDataSetChanged();
        }
    }

    public void setReports(List<AppInfoItem> items) {
        // Copying keeps the caller's list untouched by the sort, and lets reportItems itself be
        // passed back in by the refresh paths above.
        reportItems = new ArrayList<>(items);

        Collections.sort(reportItems);

        refreshRows();
    }

    @Override
    public int getItemCount() {
        return displayRows == null ? 0 : displayRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value goes to onCreateViewHolder, where 1 makes a risk holder and any other value a
        // head holder.
        return displayRows == null ? 0 : displayRows.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (null != displayRows && displayRows.size() > position) {
            DisplayRow row = displayRows.get(position);

            if (viewHolder instanceof HeadViewHolder) {
                HeadViewHolder holder = (HeadViewHolder) viewHolder;
                holder.iconView.setImageDrawable(row.getAppItem().getIcon());
                holder.titleView.setText(row.getAppItem().getLabel());
                holder.countView.setText(buildBrowsingDescription(row.getAppItem().getPriority()));

                // The protect layout appears only for apps not yet enabled; for enabled apps it is
                // hidden.
                if (!WtpHelper.isWtpAppEnabled(selectedKeys, row.getAppItem().getPackageName())) {
                    holder.protectLayout.setVisibility(View.VISIBLE);
                    holder.protectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With a valid license the tap only opens the upgrade screen.
                            // Otherwise pendingItemKey is recorded before any dialog, so the
                            // callbacks know which app to enable.
                            if (LicenseFacade.isLicenseValid(context)) {
                                // upgrade to premium
                                ReportHelper.launchUpgradeScreen(context);
                            } else {
                                pendingItemKey = row.getAppItem().getPackageName();
                                // free version, pop up permission grant dialog
                                // first, prompt for WRS
                                if (!PermissionUtil.hasRequiredPermissions()) {
                                    showShieldDialog(0, reportType);
                                } else if (!WtpHelper.isWtpActive(context)) {
                                    // WTP is off, pop up the report dialog
                                    switch (reportType) {
                                        case 1:
                                            showReportDialog(3, row.getAppItem().getPackageName());
                                            break;
                                        case 2:
                                            showReportDialog(4, row.getAppItem().getPackageName());
                                            break;
                                        case 3:
                                            showReportDialog(5, row.getAppItem().getPackageName());
                                            break;
                                        case 6:
                                            showReportDialog(6, row.getAppItem().getPackageName());
                                            break;
                                    }
                                } else {
                                    if (!WtpHelper.isWtpAppEnabled(selectedKeys, row.getAppItem().getPackageName())) {
                                        // app not protected yet, enable WTP for it and reset VPN if needed
                                        WtpHelper.setWtpAppEnabled(selectedKeys, row.getAppItem().getPackageName(), true);

                                        // After resetting the VPN the method returns without
                                        // rebuilding the list; only apps found in dismissedKeys
                                        // fall through to the refresh below.
                                        if (!dismissedKeys.contains(row.getAppItem().getPackageName())) {
                                            WtpHelper.resetVpn(context);
                                            return;
                                        }
                                    }

                                    // recover reports
                                    setReports(reportItems);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    });
                } else {
                    holder.protectLayout.setVisibility(View.GONE);
                }

                // The top divider separates each head from the row above it, so the first row has
                // none; the bottom divider shows only on the last row of the list.
                if (position > 0) {
                    holder.dividerLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerLayout.setVisibility(View.GONE);
                }
                if (position == displayRows.size() - 1) {
                    holder.bottomDividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.bottomDividerView.setVisibility(View.GONE);
                }

            } else if (viewHolder instanceof RiskViewHolder) {
                RiskViewHolder holder = (RiskViewHolder) viewHolder;

                // The risk's time value is formatted as a date and as a local time, then the two
                // are joined with one space.
                String reportDate = DateTextFormatter.formatDate(context,
                        new Date(row.getRiskItem().getTime()));
                String reportTime = DateTextFormatter.formatLocalTime(context,
                        new Date(row.getRiskItem().getTime()));

                holder.descView.setText(row.getRiskItem().getDescription());
                holder.timeView.setText(reportDate + " " + reportTime);
                holder.urlView.setText(row.getRiskItem().getUrl());

                if (position == displayRows.size() - 1) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Creates the view holder based on the type. There are 2 view types
     * to render: head and risk item. Details can be referred to the {@link DisplayRow} class
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 gives a risk holder; 0 and any unknown type fall through to a head holder.
        switch (viewType) {
            case 0:
            default:
                View view = inflater.inflate(R.layout.recycler_item_report_wtp_detail_head, null);
                return new HeadViewHolder(view);
            case 1:
                view = inflater.inflate(R.layout.recycler_item_report_wtp_detail_risk, null);
                return new RiskViewHolder(view);
        }
    }

}
