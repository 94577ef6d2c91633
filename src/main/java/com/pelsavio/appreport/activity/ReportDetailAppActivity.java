/*
 * Shows a report detail screen as a RecyclerView whose header view holds an alert bar, a title
 * built from the view model's total, and a bar chart loaded through DetailAppViewModel from the
 * launching intent. onCreate builds the header views first and then the chart and list.
 * updateAlertState runs on every resume and after each dialog confirmation, refreshing the bar and
 * rebuilding the list. The bar can open a ReportDialog that lists the missing protections, with
 * this activity as its listener. onConfirm turns the chosen items into scanFlags bits and a
 * scanPending mark, and the next updateAlertState uses both to decide which confirmation toast to
 * show.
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
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.c.d;
import com.github.mikephil.charting.data.b_2;
import com.pelsavio.appreport.PermissionHelper;
import com.pelsavio.appreport.ReportHelper;
import com.pelsavio.appreport.adapter.DetailAppAdapter;
import com.pelsavio.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.appreport.custom.mpandroidchart.PeriodBarData;
import com.pelsavio.appreport.custom.widget.ReportDialog;
import com.pelsavio.appreport.model.AppEntry;
import com.pelsavio.appreport.viewmodel.DetailAppViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.HeaderWrapperAdapter;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class ReportDetailAppActivity extends TrackedMenuActivity implements ReportDialog.ReportDialogListener {
    private DetailAppViewModel viewModel;

    RecyclerView recyclerView;
    private View headerView;

    RelativeLayout alertBar;
    TextView alertMessage;
    TextView titleView;
    CustomBarChart barChart;

    private LinearLayoutManager layoutManager;
    private DetailAppAdapter listAdapter;
    private HeaderWrapperAdapter wrapperAdapter;
    private PeriodBarData chartData;
    private b_2 barData;
    private ReportDialog permissionDialog;
    /**
     * Set once the pre-install permission screen has been launched. updateAlertState clears it
     * only on a pass that finds the report permission granted, so the confirmation toast is tried
     * at most once per request.
     */
    private boolean scanPending = false;
    /**
     * Bit mask of requested protections: 1 for pre-scan and 2 for real-time, so 3 means both. The
     * value is passed as the showScanModeToast state, which resets it to 0.
     */
    private int scanFlags = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider is scoped to this activity, so the same view model instance is returned
        // across configuration changes.
        viewModel = ViewModelProviders.of(this).get(DetailAppViewModel.class);

        setContentView(R.layout.activity_report_app_detail);
        // initViews must run before setupChart, which writes into titleView and barChart and hands
        // headerView to the wrapper adapter.
        initViews();
        setupChart();
    }

    /**
     * Uses the singular string only for a count of exactly 1 and the plural one for everything
     * else, including 0. The count is formatted in as a string, and the result is parsed as HTML
     * so markup in the resource renders as styled text.
     */
    private Spanned buildPageDesc(int count) {
        String pageDescFmt;

        if (count == 1) {
            pageDescFmt = String.format(getResources().getString(R.string.report_app_scan_detail_page_desc_singular), count + "");
        } else {
            pageDescFmt = String.format(getResources().getString(R.string.report_app_scan_detail_page_desc_non_singular), count + "");
        }

        return Html.fromHtml(pageDescFmt);
    }

    /**
     * Copies the view model's highlight list into an array for barChart.a. A null or empty list
     * returns early and leaves the chart untouched.
     */
    private void applyHighlights(ArrayList<d> highlights) {
        if (highlights == null || highlights.isEmpty()) return;

        d[] highlightArray = new d[highlights.size()];
        for (int i = 0; i < highlights.size(); i++) {
            highlightArray[i] = highlights.get(i);
        }
        barChart.a(highlightArray);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_scan);

        // Inflated against the list's parent (the list has no layout manager yet), so that it keeps
        // its full width as the list header HeaderWrapperAdapter shows. The alert bar, title and
        // chart live in this header, not in the activity layout.
        headerView = LayoutInflater.from(ReportDetailAppActivity.this).inflate(R.layout.view_report_detail_app_activity_head, (ViewGroup) recyclerView.getParent(), false);
        alertBar = headerView.findViewById(R.id.perm_alert_bar);
        alertMessage = headerView.findViewById(R.id.alert_msg);
        titleView = headerView.findViewById(R.id.tv_title);
        barChart = headerView.findViewById(R.id.bar_chart);
    }

    /**
     * Maps state 1 to the pre-scan string, 2 to the real-time string and 3 to the combined string.
     * Any other value matches no case, so no resource text is chosen.
     */
    private void showScanModeToast(int state) {
        String toastMsg = "";
        switch (state) {
            case 1:
                toastMsg = getResources().getString(R.string.report_app_pre_scan_on_toast);
                break;
            case 2:
                toastMsg = getResources().getString(R.string.report_app_real_time_scan_on_toast);
                break;
            case 3:
                toastMsg = getResources().getString(R.string.report_app_both_on_toast);
                break;
        }

        // Zeroing here consumes the request, so later resumes will not show the same toast again.
        scanFlags = 0;
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called with the labels the user confirmed in the dialog. "1" switches real-time protection
     * on at once and sets bit 2. "0" sets bit 1, marks scanPending and opens the pre-install
     * permission screen, whose outcome is only known on the next resume. Example: {"0","1"} gives
     * scanFlags 3 and no toast yet, while {"1"} alone gives 2 and the real-time toast right away.
     */
    private void handleScanStates(HashSet<String> settingLabels) {
        if (null == settingLabels) {
            return;
        }

        // Enable Real-time
        if (settingLabels.contains("1")) {
            PermissionHelper.enableAntimalwareFeature();
            scanFlags |= 2;
        }

        // Enable Pre-scan
        if (settingLabels.contains("0")) {
            scanPending = true;
            scanFlags |= 1;
            PermissionHelper.launchPreInstallPermissions(this);
        }

        // Empties the set the dialog passed in, so the caller sees it cleared after this call.
        settingLabels.clear();

        // If only real-time was enabled, show toast now. Otherwise wait until they give permission
        if ((scanFlags & 2) > 0 && (scanFlags & 1) == 0) showScanModeToast(2);
    }

    /**
     * Chart entries come from loadChartData with the launching intent before the total and
     * highlights are read. The list adapter is wrapped so that headerView sits above the rows. Its
     * categories are first filled by refreshList from onResume.
     */
    private void setupChart() {
        barData = new b_2(viewModel.loadChartData(getIntent()), "Report");
        titleView.setText(buildPageDesc(viewModel.getTotal()));
        listAdapter = new DetailAppAdapter(this, viewModel);
        wrapperAdapter = new HeaderWrapperAdapter(listAdapter);
        wrapperAdapter.setHeaderView(headerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrapperAdapter);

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
        chartData.setDataState(7);

        barChart.setData(chartData);

        // When the total is 0 the highlights from getHighlights are skipped.
        if (viewModel.getTotal() != 0) {
            applyHighlights(viewModel.getHighlights());
        }
        barChart.a(400, Easing.EaseOutQuad);
    }

    /**
     * Sets the alert bar's state and always ends by rebuilding the list. When
     * LicenseFacade.isLicenseValid returns true, the bar shows the license hint and links to the
     * upgrade screen, and none of the permission checks below run.
     */
    private void updateAlertState() {
        if (LicenseFacade.isLicenseValid(this)) {
            alertBar.setVisibility(View.VISIBLE);
            alertMessage.setText(R.string.report_license_expired_hint);
            alertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportHelper.launchUpgradeScreen(ReportDetailAppActivity.this);
                }
            });
        } else {
            // Handles the return from the pre-install permission screen. With scanFlags 3, the
            // combined toast also needs antimalware to be on; with 1, the permission alone is
            // enough. If neither case holds, scanFlags keeps its bits, because only
            // showScanModeToast resets it.
            if (scanPending && PermissionHelper.isReportPermissionGranted(this)) {
                scanPending = false;

                if ((scanFlags & 1) > 0
                        && (scanFlags & 2) > 0
                        && PermissionHelper.isReportPermissionGranted(this)
                        && PermissionHelper.isAntimalwareEnabled()) {
                    showScanModeToast(scanFlags);
                } else if ((scanFlags & 1) > 0
                        && (scanFlags & 2) == 0
                        && PermissionHelper.isReportPermissionGranted(this)) {
                    showScanModeToast(scanFlags);
                }
            }

            // The bar hides only when real-time antimalware and the report permission are both on.
            // Otherwise its click opens the dialog listing whichever of the two is missing.
            if (PermissionHelper.isAntimalwareEnabled()
                    && PermissionHelper.isReportPermissionGranted(this)) {
                alertBar.setVisibility(View.GONE);
            } else {
                alertBar.setVisibility(View.VISIBLE);
                alertMessage.setText(R.string.report_app_scan_disabled_hint);
                alertBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPermissionDialog();
                    }
                });
            }
        }
        refreshList();
    }

    /**
     * Rebuilds the categories from the view model, reattaches the inner adapter and redraws the
     * whole wrapper, header included.
     */
    private void refreshList() {
        listAdapter.setData(viewModel.buildCategories());
        wrapperAdapter.setInnerAdapter(listAdapter);
        wrapperAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps a single dialog. A call while it is showing does nothing, and the first call creates
     * it with popup type 8 and this activity as listener. Later calls only replace its items,
     * since permissions may have changed since the dialog was built.
     */
    private void showPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) return;
        if (permissionDialog == null) {
            permissionDialog = new ReportDialog(this, buildPermissionItems(), 8);
            permissionDialog.setListener(this);
        } else {
            permissionDialog.setApps(buildPermissionItems());
        }
        permissionDialog.showDialog();
    }

    /**
     * Each item has a flag: 0 for pre-install, 1 for real-time scan.
     */
    private ArrayList<AppEntry> buildPermissionItems() {
        final ArrayList<AppEntry> infoList = new ArrayList<>();

        // Adds a flag 0 entry while the report permission is missing and a flag 1 entry while
        // antimalware is off; handleScanStates tests for these same numbers as strings. When both
        // are granted the list is empty, but updateAlertState then hides the bar that leads here.
        if (!PermissionHelper.isReportPermissionGranted(ReportDetailAppActivity.this)) {
            infoList.add(new AppEntry(0,
                    getResources().getString(R.string.gp_blocker_setting_primary),
                    "", null, false));
        }

        if (!PermissionHelper.isAntimalwareEnabled()) {
            infoList.add(new AppEntry(1,
                    getResources().getString(R.string.realtimescan),
                    "", null, false));
        }
        return infoList;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAlertState();
    }

    /**
     * Dismissing the dialog changes no state; only a confirmation does.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm(HashSet<String> result) {
        // handleScanStates must run first so that updateAlertState sees the new scanFlags and
        // scanPending and re-evaluates the bar right after real-time is switched on.
        handleScanStates(result);
        updateAlertState();
    }
}
