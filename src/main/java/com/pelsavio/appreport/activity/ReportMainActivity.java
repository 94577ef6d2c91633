/*
 * Shows an app-activity report screen: a bar chart in a list header above a RecyclerView of report
 * items, both fed from MainViewModel for a chosen period of 7, 14 or 30 days. onCreate draws
 * whatever the view model already returns, then a single worker thread first checks VPN app
 * categories and then refreshes ReportDataManager in the background. The worker reaches the UI
 * only by posting messages to ReportHandler. The shared lock guards the handler reference and the
 * resumed flag, so nothing is posted after onDestroy, and the load result is not posted while
 * paused. The period picker and VPN state broadcasts redraw the list and chart on the main thread.
 */
package com.pelsavio.appreport.activity;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.appreport.WtpHelper;
import com.pelsavio.appreport.adapter.ReportItemProvider;
import com.pelsavio.appreport.cache.BitmapCacheManager;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.custom.mpandroidchart.PeriodBarData;
import com.pelsavio.appreport.viewmodel.MainViewModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.WrapperAdapter;
import com.pelsavio.tmmssuite.consumer.vpn.CategoryCache;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.ext.wtp.AlertPackageRegistry;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReportMainActivity extends TrackedMenuActivity {

    private static final String TAG = "ReportMainPage";

    /**
     * Message codes handled by ReportHandler; MSG_SHOW_LOADING can be posted both delayed and
     * immediately, and MSG_DATA_READY cancels any still-queued copy of it.
     */
    private static final int MSG_DATA_READY = 1;
    private static final int MSG_UPDATE_LIST = 2;
    private static final int MSG_SHOW_LOADING = 3;

    /**
     * Set in onCreate and cleared under lock in onDestroy; the worker tasks test it for null
     * before posting.
     */
    private ReportHandler handler;

    private ProgressDialog loadingDialog = null;

    private BarChart barChart = null;
    private PeriodBarData chartData;
    private BarDataSet barDataSet;

    private LinearLayoutManager layoutManager;
    private ReportItemProvider listAdapter;
    private WrapperAdapter wrapperAdapter;

    private TextView pickerView;
    private RecyclerView recyclerView;

    private View headerView;

    /**
     * One worker thread runs tasks in submission order, so the VPN category check always finishes
     * before the data refresh task starts.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private MainViewModel viewModel;
    
    private boolean rangeChanged = false;
    /**
     * Set by the worker once ReportDataManager.refresh returns; until then the picker and the
     * range menu ignore input, and MSG_SHOW_LOADING may still show the dialog.
     */
    private boolean dataLoaded = false;
    /**
     * True between onResume and onPause; a finished load posts MSG_DATA_READY only when this is
     * true, and otherwise onResume does the refresh itself.
     */
    private boolean resumed = false;
    /**
     * Monitor shared by the worker thread and the main thread for handler, resumed and the write
     * of dataLoaded.
     */
    private Object lock = new Object();

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * activity reachable; messages that arrive after the activity is collected are dropped.
     */
    private static class ReportHandler extends Handler {
        private WeakReference<ReportMainActivity> activityRef;

        public ReportHandler(ReportMainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            ReportMainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DATA_READY:
                    Logger.log("ReportMainPage", "data load complete.");
                    // The load has finished, so a delayed loading request still in the queue must
                    // not open the dialog now.
                    removeMessages(MSG_SHOW_LOADING);
                    activity.refreshChart(false);
                    activity.refreshList(false);
                    activity.dismissLoadingDialog();
                    break;
                case MSG_SHOW_LOADING:
                    // An immediate show request from checkVpnCategories can arrive after loading
                    // completed; this check keeps the dialog from appearing then.
                    if (!activity.dataLoaded) {
                        Logger.log("ReportMainPage", "show loading dialog");
                        activity.showLoadingDialog(activity.getResources().getString(R.string.wv_loading));
                    }
                    break;
                case MSG_UPDATE_LIST:
                    // List refresh requests are skipped while ReportDataManager is still loading;
                    // MSG_DATA_READY redraws the list once loading ends.
                    if (!ReportDataManager.getInstance().isLoading()) {
                        activity.refreshList(false);
                    }
            }
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_main);
        // The RecyclerView's parent is passed only for layout params and the header is not
        // attached here; refreshList adds it as the wrapper adapter's header, so the chart scrolls
        // as the first row.
        headerView = LayoutInflater.from(this).inflate(R.layout.view_report_main_activity_head, (ViewGroup) recyclerView.getParent(), false);
        barChart = headerView.findViewById(R.id.bar_chart);
        pickerView = headerView.findViewById(R.id.tv_picker);
        pickerView.setText(Html.fromHtml(getResources().getString(R.string.report_frame_two_weeks_bold)));
    }

    /**
     * Pops up the period menu anchored at the end of the picker. Choosing 7, 14 or 30 days stores
     * the period in the view model, redraws the chart and list without the idle path, and swaps
     * the picker label to match. A click before dataLoaded returns false and changes nothing.
     */
    private void showRangeMenu(View view) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.GABTheme_TranslucentActionBar);
        final PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view, Gravity.END);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.report_main_selecter, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!dataLoaded) {
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.last_7_days:
                        rangeChanged = false;
                        viewModel.setPeriodDays(7);
                        refreshChart(false);
                        refreshList(false);
                        pickerView.setText(Html.fromHtml(getResources().getString(R.string.report_frame_one_week_bold)));
                        popupMenu.dismiss();
                        return true;
                    case R.id.last_14_days:
                        rangeChanged = false;
                        viewModel.setPeriodDays(14);
                        refreshChart(false);
                        refreshList(false);
                        pickerView.setText(Html.fromHtml(getResources().getString(R.string.report_frame_two_weeks_bold)));
                        popupMenu.dismiss();
                        return true;
                    case R.id.last_30_days:
                        rangeChanged = false;
                        viewModel.setPeriodDays(30);
                        refreshChart(false);
                        refreshList(false);
                        pickerView.setText(Html.fromHtml(getResources().getString(R.string.report_frame_one_month_bold)));
                        popupMenu.dismiss();
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * Creates one indeterminate, non-cancelable dialog on first use and reshows that same instance
     * afterwards; any exception while showing it is ignored.
     */
    private void showLoadingDialog(String message) {
        try {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(this, "", message, true, false);
            } else {
                loadingDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the chart data from the view model's bar entries for the current period count and
     * selected position. useIdle is true only for the first draw from loadData; every later caller
     * passes false.
     */
    private void refreshChart(boolean useIdle) {
        ArrayList<BarEntry> barEntries = viewModel.loadBarEntries(useIdle);
        barDataSet = new BarDataSet(barEntries, "Report");
        chartData = new PeriodBarData(barDataSet);
        chartData.setPeriodCount(viewModel.getPeriodDays());
        chartData.setDataState(viewModel.getSelectedPosition());
        barChart.setData(chartData);
        if (useIdle) {
            barChart.h();
            barChart.invalidate();
        } else {
            barChart.a(400, com.github.mikephil.charting.animation.Easing.EaseOutQuad);
        }
    }

    private void bindListeners() {
        pickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dataLoaded) {
                    return;
                }
                showRangeMenu(pickerView);
            }
        });
    }

    /**
     * Creates the adapter chain and layout manager on the first call only. Each call then replaces
     * the item data for the current period type and notifies the wrapper, so both header and items
     * rebind. The handler is handed to ReportItemProvider.
     */
    private void refreshList(boolean animationOn) {
        if (listAdapter == null) {
            listAdapter = new ReportItemProvider(this, handler);
            wrapperAdapter = new WrapperAdapter(listAdapter);
            wrapperAdapter.addHeader(headerView);
            layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(wrapperAdapter);
        }
        listAdapter.setData(viewModel.loadReportItems(animationOn), viewModel.getPeriodType(), animationOn);
        wrapperAdapter.notifyDataSetChanged();
    }

    /**
     * Draws the current view-model data right away, then queues two tasks on the single worker
     * thread.
     */
    private void loadData() {
        refreshChart(true);
        refreshList(true);
        executor.submit(() -> {
            checkVpnCategories();
        });
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "loading data");
                synchronized (lock) {
                    if (handler != null) {
                        // If the refresh is still running after 1000 ms, the main thread shows the
                        // loading dialog; a quicker load cancels this request through
                        // MSG_DATA_READY or onResume.
                        handler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 1000); // show loading dialog after 1 second if load not finished
                    }
                }
                // Blocks the worker thread until the report data is rebuilt.
                ReportDataManager.getInstance().refresh();
                synchronized (lock) {
                    dataLoaded = true;
                    // While the activity is paused the result is not posted; onResume sees
                    // dataLoaded and refreshes instead.
                    if (handler != null && resumed) {
                        handler.sendEmptyMessage(MSG_DATA_READY);
                    }
                }
            }
        });
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void registerVpnReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_TMVPN_STATE_CHANGE");
        // The package name is added as a filter category alongside the VPN state action.
        filter.addCategory(getPackageName());
        registerReceiver(vpnStateReceiver, filter);
    }

    private void unregisterVpnReceiver() {
        unregisterReceiver(vpnStateReceiver);
    }

    /**
     * Runs on the worker thread before the data refresh and scans the VPN app packages from
     * WtpHelper. For each installed, enabled package that the supported-app map marks as normal,
     * missing or shared, it looks up the cached category. The first package without a category
     * posts an immediate MSG_SHOW_LOADING and ends the scan, because later packages cannot change
     * that outcome.
     */
    private void checkVpnCategories() {
        long start = System.currentTimeMillis();
        AlertPackageRegistry.registerAlerts(this);
        List<String> list = WtpHelper.getVpnAppList(this);
        VpnUtil.AppCategoryMap categoryMap = VpnUtil.getSupportedApps(this);
        for (String pkg: list) {
            PackageInfo info = PackageUtils.getPackageInfo(pkg);
            if (info == null || info.applicationInfo == null || !info.applicationInfo.enabled) {
                continue;
            }
            if (categoryMap.isNormalOrMissing(pkg) || categoryMap.isShared(pkg)) {
                String category = CategoryCache.getCategory(pkg, true);
                if (category == null || category.isEmpty()) {
                    Logger.log(TAG, "not all vpn app's category are cached, connect internet, loading...");
                    synchronized (lock) {
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_SHOW_LOADING);
                        }
                    }
                    break;
                }
            }
        }
        Logger.log(TAG, "judge if we should show loading popup cost:" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Reacts only when the VPN is on and report data is not loading; refreshList runs first so
     * that listAdapter exists before showPendingVpnDialog is called.
     */
    private BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!VpnUtil.isVpnOn() || ReportDataManager.getInstance().isLoading()) {
                return;
            }
            refreshList(false);
            listAdapter.showPendingVpnDialog();
        }
    };

    /**
     * The handler and viewModel must exist, and initViews must have found the chart, header and
     * RecyclerView, before loadData calls refreshChart and refreshList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        handler = new ReportHandler(this);
        setContentView(R.layout.activity_report_main);
        BitmapCacheManager.getInstance().initBuffers();
        initViews();
        bindListeners();
        loadData();
        registerVpnReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing handler under the lock stops the worker from posting into a destroyed activity;
        // shutdownNow then interrupts a running task and drops queued ones.
        synchronized (lock) {
            resumed = false;
            handler = null;
        }
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.shutdownNow();
        }
        // Releases the shared bitmap buffers and the report data, so the next onCreate rebuilds
        // them through initBuffers and a fresh refresh.
        BitmapCacheManager.getInstance().recycleAll();
        barChart.w();
        ReportDataManager.getInstance().clearData();
        unregisterVpnReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (lock) {
            resumed = false;
        }
    }

    /**
     * If the load finished while paused, this path does the work MSG_DATA_READY would have done:
     * it cancels a pending loading request, closes the dialog, redraws, and lets the adapter show
     * any pending dialog. listAdapter is non-null here because loadData already ran refreshList.
     */
    @Override
    protected void onResume() {
        super.onResume();
        synchronized (lock) {
            resumed = true;
        }
        if (dataLoaded) {
            handler.removeMessages(MSG_SHOW_LOADING);
            dismissLoadingDialog();
            refreshChart(false);
            refreshList(false);
            listAdapter.showPendingDialog();
        }
    }
}
