/*
 * Shows the detail page for one report mode (1, 2, 3 or 6), taken from the "report_wtp_page_type"
 * intent extra and stored in DetailWtpViewModel, with a period bar chart and a list of report rows
 * under a shared header view. onCreate sets the mode, finds the views, registers a VPN state
 * receiver and then calls initContent, which builds the chart and the list. Each onResume calls
 * refreshAlertBar, whose alert bar opens a permission dialog or a per-mode protection dialog;
 * confirming either can lead to the app selection dialog, whose confirmation enables the chosen
 * apps. Picking an app outside the ViewModel's unique names resets the VPN and sets pendingReload,
 * so the feature toast waits for the receiver to see the VPN back on.
 */
package com.pelsavio.appreport.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.b_2;
import com.pelsavio.appreport.PermissionHelper;
import com.pelsavio.appreport.ReportHelper;
import com.pelsavio.appreport.WtpHelper;
import com.pelsavio.appreport.adapter.WtpDetailAdapter;
import com.pelsavio.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.appreport.custom.mpandroidchart.PeriodBarData;
import com.pelsavio.appreport.custom.widget.ReportDialog;
import com.pelsavio.appreport.model.AppEntry;
import com.pelsavio.appreport.viewmodel.DetailWtpViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.HeaderRecyclerAdapter;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Web, E-mail, Social Detail page
 */
public class ReportDetailWtpActivity extends TrackedMenuActivity {

    /**
     * Created in onCreate before initContent, because initContent hands it to the detail adapter;
     * it holds the activity only through a weak reference.
     */
    private ActivityHandler handler;
    private LinearLayoutManager layoutManager;
    private WtpDetailAdapter detailAdapter;
    /**
     * Wraps detailAdapter so that headView, which carries the title, chart and alert bar, sits as
     * the first row of the list.
     */
    private HeaderRecyclerAdapter headerAdapter;

    TextView titleView;
    CustomBarChart barChart;
    RelativeLayout permAlertBar;
    TextView alertMsg;
    RecyclerView recyclerView;
    /**
     * Inflated against the RecyclerView's parent with attachToRoot false, so it gets layout params
     * without being added there; initContent adds it as the list header instead.
     */
    private View headView;

    /**
     * Each of the three dialogs is created on first use and then reused; later calls change only
     * the popup type and, for this one, the app entries, while the listener set at creation is
     * kept.
     */
    private ReportDialog selectionDialog;
    private ReportDialog protectionDialog;
    private ReportDialog permissionDialog;

    private DetailWtpViewModel viewModel;
    private b_2 barData;
    private PeriodBarData chartData;

    /**
     * Set by openPermissionsScreen before leaving for the permissions screen; refreshAlertBar
     * clears it only after the permission is found granted, so a return without granting keeps it
     * set for the next resume.
     */
    private boolean awaitingPermission = false;
    /**
     * This and accessibilityEnabled are written by refreshAlertBar and read later by the alert bar
     * click listener, so a click acts on the state from the last refresh.
     */
    private boolean protectionEnabled = false;
    private boolean accessibilityEnabled = false;

    /**
     * Set when the selection contains an app outside the ViewModel's unique names; that path
     * resets the VPN, so the feature toast is deferred until vpnStateReceiver sees the VPN on.
     */
    private boolean pendingReload = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, listening for
     * "ACTION_TMVPN_STATE_CHANGE" broadcasts that carry this package name as category.
     */
    private BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the VPN is off are ignored entirely, so both the deferred
            // toast and the list reload wait for a later broadcast with the VPN on.
            if (VpnUtil.isVpnOn()) {
                if(pendingReload) {
                    pendingReload = false;
                    ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, viewModel.getMode());
                }
                // Reloads the rows from the ViewModel so apps enabled through the selection dialog
                // show their new state.
                detailAdapter.setReports(viewModel.getItems());
                detailAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Must run after setContentView and before initContent, which writes into titleView and
     * barChart.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recycler_scan);
        headView = LayoutInflater.from(this).inflate(R.layout.view_report_detail_app_activity_head, (ViewGroup) recyclerView.getParent(), false);

        permAlertBar = headView.findViewById(R.id.perm_alert_bar);
        alertMsg = headView.findViewById(R.id.alert_msg);
        titleView = headView.findViewById(R.id.tv_title);
        barChart = headView.findViewById(R.id.bar_chart);
    }

    /**
     * Returns early while the dialog is already showing, so repeated taps on the alert bar do not
     * stack dialogs.
     */
    private void showProtectionDialog(int protectionDialogStyle) {
        if(protectionDialog != null && protectionDialog.isShowing()) {
            return;
        }

        if(protectionDialog == null) {
            protectionDialog = new ReportDialog(ReportDetailWtpActivity.this, null, protectionDialogStyle);
            protectionDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm(HashSet<String> results) {
                    // enable safe surfing
                    WtpSettings.getInstance().setWrsStatus(true);

                    // Each known mode checks its own name list: when
                    // PermissionHelper.containsAllItems over the known names and that list is
                    // false, the toast is shown directly; otherwise the selection dialog is
                    // offered for the names toReportItems keeps. Any other mode only refreshes the
                    // alert bar.
                    int mode = viewModel.getMode();
                    switch (mode) {
                        case 1:
                            if(!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeOneNames())) {
                                ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 1);
                            } else {
                                showAppSelectionDialog(toReportItems(viewModel.getModeOneNames()));
                            }
                            break;
                        case 2:
                            if(!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeTwoNames())) {
                                ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 2);
                            } else {
                                showAppSelectionDialog(toReportItems(viewModel.getModeTwoNames()));
                            }
                            break;
                        case 3:
                            if(!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeThreeNames())) {
                                ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 3);
                            } else {
                                showAppSelectionDialog(toReportItems(viewModel.getModeThreeNames()));
                            }
                            break;
                        case 6:
                            if(!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeSixNames())) {
                                ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 6);
                            } else {
                                showAppSelectionDialog(toReportItems(viewModel.getModeSixNames()));
                            }
                            break;
                    }
                    // Re-evaluates the bar after the setting change, so it can hide once
                    // permission and WTP activity are both present.
                    refreshAlertBar();
                }
            });
        } else {
            // reuse the dialog, only change the style.
            protectionDialog.setPopupType(protectionDialogStyle);
        }
        protectionDialog.showDialog();
    }

    /**
     * Confirming turns on the setting and leaves for the permissions screen; modeId does not
     * affect the dialog.
     */
    private void showPermissionDialog(int acquirePermissionStyle, int modeId) {
        if(permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        if(permissionDialog == null) {
            permissionDialog = new ReportDialog(ReportDetailWtpActivity.this, null, acquirePermissionStyle);
            permissionDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm(HashSet<String> results) {
                    WtpSettings.getInstance().setWrsStatus(true);
                    // Sets awaitingPermission, so the next onResume can offer the app selection
                    // once the permission is granted.
                    openPermissionsScreen();
                }
            });
        } else {
            // reuse the dialog, only change the style.
            permissionDialog.setPopupType(acquirePermissionStyle);
        }
        permissionDialog.showDialog();
    }

    /**
     * A null or empty list leaves the chart untouched; otherwise the highlights are copied to an
     * array in list order.
     */
    private void applyHighlights(ArrayList<d> highlights) {
        if (highlights == null || highlights.isEmpty()) {
            return;
        }

        // Example: a list of two highlights gives an array of length 2 with the first highlight at
        // index 0.
        d[] highlightArray = new d[highlights.size()];
        for(int index=0; index<highlights.size(); index++) {
            highlightArray[index] = highlights.get(index);
        }
        barChart.a(highlightArray);
    }

    /**
     * Splits the selection by membership in the ViewModel's unique names; every selected name is
     * then enabled against the known names, and only a non-empty unknown group triggers a VPN
     * reset.
     */
    private void handleSelectedApps(HashSet<String> selectedPackages) {
        ArrayList<String> selectedKnownApps = new ArrayList<>();
        ArrayList<String> selectedUnknowns = new ArrayList<>();
        for (String name : selectedPackages) {
            if(viewModel.getUniqueNames().contains(name)) {
                selectedKnownApps.add(name);
            } else {
                selectedUnknowns.add(name);
            }
        }

        // handle the known apps
        for(String name : selectedKnownApps) {
            WtpHelper.setWtpAppEnabled(viewModel.getKnownNames(), name, true);
        }

        for(String name : selectedUnknowns) {
            WtpHelper.setWtpAppEnabled(viewModel.getKnownNames(), name, true);
        }

        // This is the case for which the dialog listener set pendingReload, so the toast is left
        // to vpnStateReceiver.
        if(!selectedUnknowns.isEmpty()) {
            WtpHelper.resetVpn(this);
        }
    }

    /**
     * Does nothing while already showing or when there is nothing to offer, for example when
     * toReportItems skipped every name because all were enabled.
     */
    private void showAppSelectionDialog(List<AppEntry> appEntries) {
        if(selectionDialog != null && selectionDialog.isShowing()) {
            return;
        }

        if(appEntries == null || appEntries.isEmpty()) {
            return;
        }

        if(selectionDialog == null) {
            // Popup type 9 is the selection style, used both here and when the dialog is reused.
            selectionDialog = new ReportDialog(this, appEntries, 9);
            selectionDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm(HashSet<String> selectedPackages) {
                    // An empty confirmation shows no toast and enables nothing.
                    if((selectedPackages == null) || selectedPackages.isEmpty()) {
                        return;
                    }

                    // If an unknown app was selected, show the toast once the VPN state changes.
                    if(PermissionHelper.hasNewItem(new ArrayList<String>(selectedPackages), viewModel.getUniqueNames())) {
                        // hasNewItem is checked against the unique names before handleSelectedApps
                        // runs, so the choice between an immediate and a deferred toast is made on
                        // the state before enabling.
                        pendingReload = true;
                    } else {
                        ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, viewModel.getMode());
                    }
                    // Enabling must happen before the reload below so the rows reflect the new
                    // state.
                    handleSelectedApps(selectedPackages);
                    refreshAlertBar();

                    detailAdapter.setReports(viewModel.getItems());
                    detailAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // reuse the dialog, only change the style.
            selectionDialog.setPopupType(9);
            selectionDialog.setApps(appEntries);
        }
        selectionDialog.showDialog();
    }

    /**
     * Only a count of exactly 1 uses the singular string; 0 and anything above 1 use the plural
     * one. The count is formatted in as text and the result is parsed as HTML.
     */
    private Spanned buildPageDescription(int totalCount) {
        Spanned pageSpan = Html.fromHtml(totalCount == 1 ?
                String.format(getResources().getString(R.string.report_browsing_detail_page_desc_singular), totalCount + "") :
                String.format(getResources().getString(R.string.report_browsing_detail_page_desc_non_singular), totalCount + ""));
        return pageSpan;

    }

    /**
     * Builds one AppEntry per name with id -1, the app label, the package name, the icon and
     * false; names already enabled are skipped. An empty input list gives an empty result, which
     * showAppSelectionDialog ignores.
     */
    private ArrayList<AppEntry> toReportItems(List<String> names) {
        ArrayList<AppEntry> appEntries = new ArrayList<>();
        Iterator<String> iterator = names.iterator();
        while(iterator.hasNext()) {
            String curName = iterator.next();
            // filter out enabled packages.
            if(!WtpHelper.isWtpAppEnabled(viewModel.getKnownNames(), curName)) {
                appEntries.add(new AppEntry(-1, PackageUtils.getAppLabel(curName), curName, PackageUtils.getAppIcon(curName), false));
            }
        }
        return appEntries;
    }

    /**
     * Init chart data, titles, and detail list.
     */
    private void initContent() {
        // The chart values come from the ViewModel reading this activity's intent, labelled
        // "Report".
        barData = new b_2(viewModel.loadChartData(getIntent()), "Report");

        // For an unknown mode the type stays 6 and no title is set. Example: mode 3 gives type 4
        // for setDataState.
        int type = 6;
        int mode = viewModel.getMode();
        switch (mode) {
            case 1:
                setTitle(R.string.report_browsing_detail_page_title);
                type = 6;
                break;
            case 3:
                setTitle(R.string.report_social_detail_page_title);
                type = 4;
                break;
            case 2:
                setTitle(R.string.report_email_detail_page_title);
                type = 5;
                break;
            case 6:
                setTitle(R.string.report_wtp_other_detail_page_title);
                type = 1;
                break;
        }
        titleView.setText(buildPageDescription(viewModel.getTotalCount()));

        // Time frame 1 gives 30 periods, 2 gives 14, and any other value gives 7.
        int timeFrameType = viewModel.getTimeFrame();
        int periodCount = 7;
        switch (timeFrameType) {
            case 1: {
                periodCount = 30;
                break;
            }
            case 2: {
                periodCount = 14;
                break;
            }
            default: {
                periodCount = 7;
            }
        }

        // The bar data is wrapped so the period count and data state chosen above are applied
        // before the chart receives it.
        chartData = new PeriodBarData(barData);
        chartData.setPeriodCount(periodCount);
        chartData.setDataState(type);
        barChart.setData(chartData);
        // Highlights are applied only when the total count is non-zero; with no reports the chart
        // stays unhighlighted.
        if(viewModel.getTotalCount() != 0) {
            applyHighlights(viewModel.getHighlights());
        }
        barChart.a(400, Easing.EaseOutQuad);

        // Receives the activity's handler, whose message with what 2 refreshes the alert bar.
        detailAdapter = new WtpDetailAdapter(this, viewModel.getMode(), handler, viewModel);
        detailAdapter.setReports(viewModel.getItems());

        // The head view is placed as the list header, so it scrolls with the rows.
        headerAdapter = new HeaderRecyclerAdapter(detailAdapter);
        headerAdapter.addHeaderView(headView);
        layoutManager = new LinearLayoutManager(ReportDetailWtpActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(headerAdapter);
        // The header must be added before this notify so the first row shown is the head view.
        headerAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on every resume, after each dialog confirmation and on handler message 2. When
     * LicenseFacade.isLicenseValid returns true the bar shows the license hint and opens the
     * upgrade screen; otherwise it checks a pending permission return and then the permission and
     * WTP state.
     */
    private void refreshAlertBar() {
        if(LicenseFacade.isLicenseValid(this)) {
            permAlertBar.setVisibility(View.VISIBLE);
            alertMsg.setText(R.string.report_license_expired_hint);
            permAlertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportHelper.launchUpgradeScreen(ReportDetailWtpActivity.this);
                }
            });
        } else {
            // Only a return from the permissions screen with the permission now granted offers the
            // selection, mirroring the per-mode checks of the protection dialog.
            if(awaitingPermission && PermissionUtil.isPermissionGranted()) {
                // Auto add issued app after returning from system setting menu.
                awaitingPermission = false;

                switch (viewModel.getMode()) {
                    case 1:
                        if (!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeOneNames())) {
                            ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 1);
                        } else {
                            showAppSelectionDialog(toReportItems(viewModel.getModeOneNames()));
                        }
                        break;
                    case 2:
                        if (!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeTwoNames())) {
                            ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 2);
                        } else {
                            showAppSelectionDialog(toReportItems(viewModel.getModeTwoNames()));
                        }
                        break;
                    case 3:
                        if (!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeThreeNames())) {
                            ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 3);
                        } else {
                            showAppSelectionDialog(toReportItems(viewModel.getModeThreeNames()));
                        }
                        break;
                    case 6:
                        if (!PermissionHelper.containsAllItems(viewModel.getKnownNames(), viewModel.getModeSixNames())) {
                            ReportHelper.showFeatureEnabledToast(ReportDetailWtpActivity.this, 6);
                        } else {
                            showAppSelectionDialog(toReportItems(viewModel.getModeSixNames()));
                        }
                        break;
                }
            }

            // Both values are recomputed on every refresh and kept in fields for the click
            // listener below.
            protectionEnabled = PermissionUtil.isPermissionGranted();
            accessibilityEnabled = WtpHelper.isWtpActive(this);

            if(!protectionEnabled || !accessibilityEnabled) {
                permAlertBar.setVisibility(View.VISIBLE);
                alertMsg.setText(R.string.report_safe_surfing_disabled_hint);
                permAlertBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing permission takes priority and opens the permission dialog with
                        // style 0. Only with permission present and WTP inactive does the
                        // protection dialog open, with style 3, 4, 5 or 6 for modes 1, 2, 3 and 6;
                        // any other mode opens nothing.
                        if (!protectionEnabled) {
                            showPermissionDialog(0, viewModel.getMode());
                        } else if (!accessibilityEnabled) {
                            int mode = viewModel.getMode();
                            switch (mode) {
                                case 1:
                                    showProtectionDialog(3);
                                    break;
                                case 2:
                                    showProtectionDialog(4);
                                    break;
                                case 3:
                                    showProtectionDialog(5);
                                    break;
                                case 6:
                                    showProtectionDialog(6);
                                    break;
                            }
                        }
                    }
                });
            } else {
                // Both conditions hold, so the bar is hidden; its old click listener stays set but
                // cannot be reached.
                permAlertBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables WTP before leaving and tags the launch with the "is_source" extra
     * "from_content_shield".
     */
    private void openPermissionsScreen() {
        // remember that user has been taken to the permissions screen
        // so we can check when we get back if the permission was given or not
        awaitingPermission = true;
        WtpHelper.setWtpEnabled(this, true);
        Intent permIntent = new Intent(ReportDetailWtpActivity.this, AllowPermissionsActivity.class);
        permIntent.putExtra("is_source", "from_content_shield");
        startActivity(permIntent);
    }

    private void registerVpnReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_TMVPN_STATE_CHANGE");
        // Adding the package name as category limits matches to broadcasts that carry that
        // category.
        intentFilter.addCategory(this.getPackageName());
        registerReceiver(vpnStateReceiver, intentFilter);
    }

    private void unregisterVpnReceiver() {
        unregisterReceiver(vpnStateReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode is set on this ViewModel before initContent, which reads it for the title,
        // chart state and adapter.
        viewModel = ViewModelProviders.of(this).get(DetailWtpViewModel.class);
        setContentView(R.layout.activity_report_app_detail);

        initViews();
        handler = new ActivityHandler(this);

        Intent intent = getIntent();
        if(intent != null) {
            // Without the extra the page falls back to mode 1; with no intent at all the mode is
            // not set here.
            viewModel.setMode(intent.getIntExtra("report_wtp_page_type", 1));
        }

        // Registered once per create and released in onDestroy, keeping registration and
        // unregistration paired.
        registerVpnReceiver();
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterVpnReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // detailAdapter is created in onCreate, which always runs before onResume, so it exists
        // here.
        detailAdapter.onPermissionReturned();
        refreshAlertBar();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed activity reachable.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<ReportDetailWtpActivity> activityRef;

        public ActivityHandler(ReportDetailWtpActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected the message is dropped.
            final ReportDetailWtpActivity activity = activityRef != null ? activityRef.get() : null;
            if(activity != null) {
                switch (msg.what) {
                    // Only what value 2 is handled; other messages are ignored.
                    case 2:
                        activity.refreshAlertBar();
                        break;
                }
            }
        }
    }
}
