/*
 * Shows a report detail screen as a list whose header holds an alert bar, a title built from the
 * view model's total, and a bar chart loaded through DetailWifiViewModel from the launching
 * intent. updateAlertState runs on each resume and also right after the location dialog is
 * confirmed. While isLocationFeatureEnabled is false, the bar's click picks between two reusable
 * ReportDialogs, based on Android version, location permission and whether any location provider
 * is on. Confirming the permission dialog calls enableWifiChecker and sets scanPending for the
 * next resume's toast. Confirming the location dialog sets the checker status setting directly.
 */
package com.pelsavio.appreport.activity;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.b_2;
import com.pelsavio.appreport.PermissionHelper;
import com.pelsavio.appreport.ReportHelper;
import com.pelsavio.appreport.adapter.DetailWifiAdapter;
import com.pelsavio.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.appreport.custom.mpandroidchart.PeriodBarData;
import com.pelsavio.appreport.custom.widget.ReportDialog;
import com.pelsavio.appreport.viewmodel.DetailWifiViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.main.ui.HeaderWrapperAdapter;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.ArrayList;
import java.util.HashSet;

public class ReportDetailWifiActivity extends TrackedMenuActivity {
    private DetailWifiViewModel viewModel;

    RecyclerView recyclerView;
    private View headerView;

    RelativeLayout alertBar;
    TextView alertMessage;
    TextView titleView;
    CustomBarChart barChart;

    private LinearLayoutManager layoutManager;
    private DetailWifiAdapter listAdapter;
    private HeaderWrapperAdapter wrapperAdapter;
    private PeriodBarData chartData;
    private b_2 barData;
    private ReportDialog permissionDialog;
    /**
     * Kept separate from permissionDialog so each dialog keeps its own listener. Both are built
     * once and reused afterwards.
     */
    private ReportDialog locationDialog;
    /**
     * Set when enableWifiChecker is started from the permission dialog. The next updateAlertState
     * clears it and shows the toast only if the location feature is then enabled.
     */
    private boolean scanPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(this).get(DetailWifiViewModel.class);

        setContentView(R.layout.activity_report_app_detail);
        initViews();
        setupChart();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_scan);
        headerView = LayoutInflater.from(ReportDetailWifiActivity.this).inflate(R.layout.view_report_detail_app_activity_head,
                null);
        alertBar = (RelativeLayout) headerView.findViewById(R.id.perm_alert_bar);
        alertMessage = (TextView) headerView.findViewById(R.id.alert_msg);
        titleView = (TextView) headerView.findViewById(R.id.tv_title);
        barChart = (CustomBarChart) headerView.findViewById(R.id.bar_chart);
    }

    /**
     * Does nothing while the dialog is showing. Otherwise it creates the dialog once, or just
     * updates its popup type. Confirming writes wifiCheckerStatus true to WtpSettings, shows
     * feature toast 5 and calls updateAlertState at once, rather than waiting for onResume as the
     * permission flow does.
     */
    private void showLocationDialog(int popupType) {
        if (locationDialog != null && locationDialog.isShowing()) {
            return;
        }

        if (locationDialog == null) {
            locationDialog = new ReportDialog(ReportDetailWifiActivity.this, null,
                    popupType);
            locationDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm(HashSet<String> result) {
                    WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, Boolean.valueOf(true));
                    ReportHelper.showFeatureEnabledToast(ReportDetailWifiActivity.this, 5);
                    updateAlertState();
                }
            });
        } else {
            locationDialog.setPopupType(popupType);
        }

        locationDialog.showDialog();
    }

    /**
     * Same reuse rules as showLocationDialog, but confirming only sets scanPending and calls
     * enableWifiChecker. The toast and the bar update wait for updateAlertState on the next
     * resume.
     */
    private void showPermissionDialog(final int popupType, int flag) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        if (permissionDialog == null) {
            permissionDialog = new ReportDialog(ReportDetailWifiActivity.this, null,
                    popupType);
            permissionDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm(HashSet<String> result) {
                    scanPending = true;
                    PermissionHelper.enableWifiChecker(ReportDetailWifiActivity.this);
                }
            });
        } else {
            permissionDialog.setPopupType(popupType);
        }

        permissionDialog.showDialog();
    }

    /**
     * Copies the highlight list into an array for barChart.a. A null or empty list returns early.
     */
    private void applyHighlights(ArrayList<d> highlights) {
        if (highlights == null || highlights.isEmpty()) return;

        d[] highlightArray = new d[highlights.size()];
        for (int i = 0; i < highlights.size(); i++) {
            highlightArray[i] = highlights.get(i);
        }
        barChart.a(highlightArray);
    }

    /**
     * Uses the singular string only for a count of exactly 1 and the plural one otherwise,
     * including 0. The result is parsed as HTML.
     */
    private Spanned buildPageDesc(int count) {
        String desc = "";
        if (count == 1)
            desc += String.format(getResources().getString(R.string.report_wifi_detail_page_desc_singular), count + "");
        else
            desc += String.format(getResources().getString(R.string.report_wifi_detail_page_desc_non_singular), count + "");

        return Html.fromHtml(desc);
    }

    /**
     * The chart is built first, with data state 2. Here the adapter is attached before the layout
     * manager, and the rows from getItems are set only after attaching, so notifyDataSetChanged
     * then redraws the wrapper with them.
     */
    private void setupChart() {
        barData = new b_2(viewModel.loadChartData(getIntent()), "Report");
        titleView.setText(buildPageDesc(viewModel.getTotal()));
        int periodCount = 7;

        // Time frame 2 gives 14 bars, 1 gives 30, and any other value gives 7.
        switch (viewModel.getTimeFrame()) {
            case 2:
                periodCount = 14;
                break;
            case 1:
                periodCount = 30;
                break;
            default:
                periodCount = 7;
                break;
        }
        chartData = new PeriodBarData(barData);
        chartData.setPeriodCount(periodCount);
        chartData.setDataState(2);
        barChart.setData(chartData);

        // With a total of 0, no highlights are applied.
        if (viewModel.getTotal() != 0) {
            applyHighlights(viewModel.getHighlights());
        }
        barChart.a(400, Easing.EaseOutQuad);

        listAdapter = new DetailWifiAdapter(this, viewModel);
        wrapperAdapter = new HeaderWrapperAdapter(listAdapter);
        wrapperAdapter.setHeaderView(headerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.setLayoutManager(layoutManager);

        listAdapter.setData(viewModel.getItems());
        wrapperAdapter.notifyDataSetChanged();

    }

    /**
     * When LicenseFacade.isLicenseValid returns true, the bar shows the license hint and links to
     * the upgrade screen, and the location checks are skipped.
     */
    private void updateAlertState() {
        if (LicenseFacade.isLicenseValid(ReportDetailWifiActivity.this)) {
            alertBar.setVisibility(View.VISIBLE);
            alertMessage.setText(R.string.report_license_expired_hint);
            alertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportHelper.launchUpgradeScreen(ReportDetailWifiActivity.this);
                }
            });
        } else {
            // Cleared on the first pass whatever the outcome, so toast 5 is offered only once per
            // confirmation.
            if (scanPending) {
                scanPending = false;
                if (PermissionHelper.isLocationFeatureEnabled(ReportDetailWifiActivity.this)) {
                    ReportHelper.showFeatureEnabledToast(ReportDetailWifiActivity.this, 5);
                }
            }

            // The bar hides exactly when the location feature reports enabled. Otherwise the
            // shared disabled hint is filled with the Wi-Fi checker name.
            if (PermissionHelper.isLocationFeatureEnabled(ReportDetailWifiActivity.this)) {
                alertBar.setVisibility(View.GONE);
            } else {
                alertBar.setVisibility(View.VISIBLE);
                String disabledMessage = String.format(getResources().getString(R.string.report_banking_disabled_hint),
                        getResources().getString(R.string.wifi_checker));
                alertMessage.setText(disabledMessage);
                alertBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On 6.0 and later, the permission dialog, type 1, opens when neither fine
                        // nor coarse location is granted, or when one is granted but no provider
                        // is on. Example: coarse granted with all providers off gives type 1,
                        // while fine granted with a provider on gives the location dialog, type 7.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // android 6.0+
                            if (!(PermissionUtil.hasPermission((Context) ReportDetailWifiActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    PermissionUtil.hasPermission((Context) ReportDetailWifiActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                                showPermissionDialog(1, 5);
                            } else {
                                if (!GpsLocationHelper.isAnyLocationEnabled()) {
                                    showPermissionDialog(1, 5);
                                } else {
                                    showLocationDialog(7);
                                }
                            }
                        } else {
                            // before android 6.0
                            showLocationDialog(7);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks the alert bar each time the screen returns, which is also when the outcome of
        // enableWifiChecker becomes visible.
        updateAlertState();
    }
}
