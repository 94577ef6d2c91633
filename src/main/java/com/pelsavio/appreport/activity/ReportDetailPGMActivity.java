/*
 * Shows a report detail screen as a list whose header holds an alert bar, a title built from the
 * view model's total, and a bar chart loaded through DetailPGMViewModel from the launching intent.
 * onCreate builds the header views, then the chart, then the list. onResume re-evaluates the alert
 * bar each time. The bar either links to the upgrade screen or, while isBillingValid fails, opens
 * a ReportDialog whose confirmation launches launchPayGuardPermissions and sets scanPending. The
 * next onResume turns that mark into a one-time feature-enabled toast.
 */
package com.pelsavio.appreport.activity;

import android.arch.lifecycle.ViewModelProviders;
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
import com.pelsavio.appreport.adapter.DetailPgmAdapter;
import com.pelsavio.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.appreport.custom.mpandroidchart.PeriodBarData;
import com.pelsavio.appreport.custom.widget.ReportDialog;
import com.pelsavio.appreport.viewmodel.DetailPGMViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.HeaderWrapperAdapter;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class ReportDetailPGMActivity extends TrackedMenuActivity {
    private DetailPGMViewModel viewModel;
    /**
     * Set when the permission screen is launched from the dialog. The next onResume clears it
     * whatever the outcome, and shows the toast only if the billing check then passes.
     */
    private boolean scanPending = false;
    RecyclerView recyclerView;
    private View headerView;

    RelativeLayout alertBar;
    TextView alertMessage;
    TextView titleView;
    CustomBarChart barChart;

    private LinearLayoutManager layoutManager;
    private DetailPgmAdapter listAdapter;
    private HeaderWrapperAdapter wrapperAdapter;
    private PeriodBarData chartData;
    private b_2 barData;
    private ReportDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(this).get(DetailPGMViewModel.class);

        setContentView(R.layout.activity_report_app_detail);
        initViews();
        setupChart();
    }

    /**
     * Uses the singular string only for a count of exactly 1 and the plural one otherwise,
     * including 0. The result is parsed as HTML.
     */
    private Spanned buildPageDesc(int count) {
        String desc = "";
        if (count == 1)
            desc += String.format(getResources().getString(R.string.report_banking_detail_page_desc_singular), count + "");
        else
            desc += String.format(getResources().getString(R.string.report_banking_detail_page_desc_non_singular), count + "");

        return Html.fromHtml(desc);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_scan);
        // Inflated without a parent and then used as the list header through HeaderWrapperAdapter.
        // The alert bar, title and chart found below all live inside it.
        headerView = LayoutInflater.from(ReportDetailPGMActivity.this).inflate(R.layout.view_report_detail_app_activity_head,
                null);
        alertBar = (RelativeLayout) headerView.findViewById(R.id.perm_alert_bar);
        alertMessage = (TextView) headerView.findViewById(R.id.alert_msg);
        titleView = (TextView) headerView.findViewById(R.id.tv_title);
        barChart = (CustomBarChart) headerView.findViewById(R.id.bar_chart);
    }

    /**
     * Reuses one dialog, and a call while it is showing does nothing. The first call creates it
     * with no item list and the given popup type, plus a listener whose confirm sets scanPending
     * and opens the permission screen. Later calls only update the popup type, so the listener
     * stays the one attached at creation.
     */
    private void showPermissionDialog(final int popupType, int flag) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        if (permissionDialog == null) {
            permissionDialog = new ReportDialog(ReportDetailPGMActivity.this, null,
                    popupType);
            permissionDialog.setListener(new ReportDialog.ReportDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm(HashSet<String> result) {
                    scanPending = true;
                    PermissionHelper.launchPayGuardPermissions(ReportDetailPGMActivity.this);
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
     * The chart is built before the list here. Time frame 2 maps to 14 bars, 1 to 30, and anything
     * else to 7. The list adapter gets its rows from getItems before it is wrapped under
     * headerView.
     */
    private void setupChart() {
        barData = new b_2(viewModel.loadChartData(getIntent()), "Report");
        titleView.setText(buildPageDesc(viewModel.getTotal()));
        int periodCount = 7;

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
        chartData.setDataState(3);
        barChart.setData(chartData);

        // With a total of 0, no highlights are applied.
        if (viewModel.getTotal() != 0) {
            applyHighlights(viewModel.getHighlights());
        }
        barChart.a(400, Easing.EaseOutQuad);

        listAdapter = new DetailPgmAdapter(this, viewModel);
        listAdapter.setData(viewModel.getItems());
        wrapperAdapter = new HeaderWrapperAdapter(listAdapter);
        wrapperAdapter.setHeaderView(headerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrapperAdapter);

        // Redraws the wrapper so the header and the rows set above are bound.
        wrapperAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This branch takes precedence and skips the billing checks entirely.
        if (LicenseFacade.isLicenseValid(this)) {
            alertBar.setVisibility(View.VISIBLE);
            alertMessage.setText(R.string.report_license_expired_hint);
            alertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportHelper.launchUpgradeScreen(ReportDetailPGMActivity.this);
                }
            });
        } else {
            // Handles the return from a permission request started in the dialog. The mark is
            // cleared even if billing is still invalid, so the toast can only appear on the first
            // resume after confirming.
            if (scanPending) {
                scanPending = false;
                if (PermissionHelper.isBillingValid(this)) {
                    ReportHelper.showFeatureEnabledToast(this, 4);
                }
            }

            // The bar hides exactly when the billing check passes. Otherwise the shared disabled
            // hint is filled with the feature name, and the click opens dialog type 2.
            if (PermissionHelper.isBillingValid(this)) {
                alertBar.setVisibility(View.GONE);
            } else {
                alertBar.setVisibility(View.VISIBLE);
                String disabledMessage = String.format(getResources().getString(R.string.report_banking_disabled_hint),
                        getResources().getString(R.string.mainui_payguard_feature));
                alertMessage.setText(disabledMessage);
                alertBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPermissionDialog(2, 4);
                    }
                });
            }
        }
    }
}
