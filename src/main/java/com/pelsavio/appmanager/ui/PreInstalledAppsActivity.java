/*
 * Shows the device's preinstalled apps in an expandable list with a pinned group header. It skips
 * whitelisted apps and apps disabled other than by the user. onCreate wires the list and adapter,
 * registers a package monitor, then starts ScanThread. ScanThread maps package names to process
 * ids, builds one AppStatusInfo per package off the main thread, and posts each one to the handler
 * as message 1. Message 2 ends the scan. Package monitor callbacks rebuild or drop single entries.
 * onDestroy sets scanCancelled and clears queued messages so the scan stops and its late results
 * are ignored.
 */
package com.pelsavio.appmanager.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsavio.appmanager.info.ApkGroup;
import com.pelsavio.appmanager.info.AppStatusInfo;
import com.pelsavio.appmanager.util.CacheUtil;
import com.pelsavio.appmanager.util.PackageMonitor;
import com.pelsavio.optimizer.settings.text.WhitelistChecker;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.FileRemover;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.UsageStatsHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreInstalledAppsActivity extends TrackedMenuActivity implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        PinnedHeaderExpandableListView.HeaderUpdateListener,
        PackageMonitor.PackageChangeListener {
    /**
     * Set in onCreate before the scan starts; buildAppInfo uses it to load labels and icons, and
     * refreshPackage uses it to look up a single package.
     */
    private PackageManager packageManager;

    private AppListAdapter2 adapter;
    private ProgressBar progressBar;
    private TextView memoryText;

    /**
     * Volatile because onDestroy writes it on the main thread while ScanThread reads it before
     * every package.
     */
    private volatile boolean scanCancelled = false;
    private PackageMonitor packageMonitor;
    /**
     * The pinned header view, inflated once by getHeaderView and then reused for every group.
     */
    private ViewGroup groupView;

    private PinnedHeaderExpandableListView listView;

    /**
     * Static but reassigned in each onCreate; the static getAppCacheSize reads it, so it must be
     * set before ScanThread starts.
     */
    private static CacheUtil cacheUtil;

    /**
     * Created lazily by buildAppInfo, which runs both on the scan thread and from refreshPackage.
     */
    private WhitelistChecker appFilter = null;

    private int iconSize = 48;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can still arrive after the activity finishes, and the adapter and views
            // should not be touched then.
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
            case 1:
                AppStatusInfo info = (AppStatusInfo) msg.obj;
                if (info != null) {
                    // Removing before adding keeps one row per package, even when refreshPackage
                    // has already added that package during the scan.
                    adapter.removeApp(info.getPkgName());
                    adapter.addApp(info, false);
                }
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                adapter.notifyScanFinished();

                // The memory total is shown only on M and below, which matches onCreate hiding
                // this text on newer releases.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    memoryText.setText(getString(R.string.memory_in_use, FileRemover.formatSize(adapter.getTotalMemory())));
                } else {
                    memoryText.setVisibility(View.GONE);
                }
                break;
            }
        }
    };

    /**
     * Any failure in the cache lookup yields 0, so the app is still listed rather than dropped.
     */
    private static long getAppCacheSize(ApplicationInfo app) {
        try {
            return cacheUtil.getCacheSize(app.packageName);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null for a null PackageInfo, an app that is not preinstalled, a whitelisted package,
     * or a disabled app whose state is not DISABLED_USER; otherwise fills a record with name,
     * icon, flags, version, install time, cache size and APK size. The scan thread sets codeSize
     * and the system flag afterwards.
     */
    private AppStatusInfo buildAppInfo(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }

        ApplicationInfo app = packageInfo.applicationInfo;

        if (!PackageUtils.isPreInstalled(app)) {
            return null;
        }

        if (appFilter == null) {
            appFilter = new WhitelistChecker(getApplicationContext());
        }

        if (appFilter.isWhitelisted(packageInfo.packageName)) {
            return null;
        }

        // A disabled app is read through the enabledSetting field by reflection and kept only if
        // the user disabled it. If reflection throws, the error is printed and the app falls
        // through and is kept.
        if (!app.enabled) {
            try {
                Class clazz = ApplicationInfo.class;
                Field enabledSettingField = clazz.getField("enabledSetting");
                int enabledSetting = enabledSettingField.getInt(app);

                if (enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AppStatusInfo appInfo = new AppStatusInfo();
        //package name
        appInfo.setPkgName(app.packageName);
        //application name
        appInfo.setAppName(app.loadLabel(packageManager).toString());
        //application icon
        appInfo.setIcon(ViewUtil.scaleIcon(this, app.loadIcon(packageManager), iconSize));

        appInfo.setFlags(app.flags);
        appInfo.setEnabled(app.enabled);
        appInfo.setVersionName(packageInfo.versionName);
        appInfo.setInstallTime(PackageUtils.getInstallTime(packageInfo));
        appInfo.setCacheSize(getAppCacheSize(app));
        appInfo.setApkSize(PackageUtils.getApkSize(app));

        return appInfo;
    }

    /**
     * Rebuilds one package's row. getPackageInfo throws for a package that is no longer installed;
     * that is caught here. When buildAppInfo returns null, any existing row is left as it was.
     */
    private void refreshPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, 0);
            AppStatusInfo info = buildAppInfo(pkgInfo);
            if (info != null) {
                adapter.removeApp(packageName);
                adapter.addApp(info, true);
                memoryText.setText(getString(R.string.memory_in_use, FileRemover.formatSize(adapter.getTotalMemory())));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getTotalPss reports kilobytes, so it is multiplied by 1024 to get bytes. For example, 2048
     * becomes 2,097,152. One pid is requested, and the loop keeps the last value returned.
     */
    private static long getProcessMemory(ActivityManager am, int processPID) {
        Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{processPID});
        long memSize = 0;
        for (Debug.MemoryInfo m : memInfo) {
            memSize = m.getTotalPss() * 1024;
        }

        return memSize;
    }

    /**
     * Maps every package hosted by each running process to that process's pid. A package found in
     * several processes keeps the pid seen last. A null or empty process list gives an empty map.
     */
    private static Map<String, Integer> getRunningProcessMap(Context context) {
        Map<String, Integer> map = new HashMap<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessList = am.getRunningAppProcesses();
        if (null == runningProcessList || runningProcessList.isEmpty()) {
            return map;
        }
        for (ActivityManager.RunningAppProcessInfo runningApp : runningProcessList) {
            String[] pkgList = runningApp.pkgList;
            for (String packageName : pkgList) {
                map.put(packageName, runningApp.pid);
            }
        }

        return map;
    }

    /**
     * Fallback used when running processes can't be read. Above M it gathers entries from running
     * services (only below O) and from recent usage stats. At M and below it parses `ps` output
     * through ViewUtil.
     */
    private Map<String, Integer> getProcessPidMap(Context context) {
        List<ViewUtil.ProcessEntry> processEntries = null;
        Map<String, Integer> map = new HashMap<>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            List<UsageStats> stats = UsageStatsHelper.queryRecentUsageStats(context);

            List<String> launchableApps = new ArrayList<String>();

            // launchableApps is filled by ViewUtil.collectPackages and is later used to filter the
            // usage stats.
            ViewUtil.collectPackages(context, launchableApps, launchableApps);

            ArrayList<String> installedApp = new ArrayList<String>();
            List<ViewUtil.ProcessEntry> processList = new ArrayList<ViewUtil.ProcessEntry>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {
                    ActivityManager activityManager =
                            (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    // Asks for at most 200 running services.
                    List<ActivityManager.RunningServiceInfo> apps = activityManager.getRunningServices(200);
                    if (apps != null) {
                        if (apps.size() > 0) {
                            for (ActivityManager.RunningServiceInfo app : apps) {
                                String packageName = app.service.getPackageName();
                                // Services are grouped by package. The first one creates an entry
                                // with its pid, and later ones append only pids not already
                                // present. For example, services with pids 100, 100 and 205 give
                                // pids [100, 205].
                                ViewUtil.ProcessEntry pe = ViewUtil.findProcessEntry(processList, packageName);
                                if (null == pe) {
                                    pe = new ViewUtil.ProcessEntry();
                                    pe.packageName = packageName;
                                    pe.processName = "";
                                    pe.pids = new int[1];
                                    pe.pids[0] = app.pid;

                                    installedApp.add(pe.packageName);
                                    processList.add(pe);
                                } else {
                                    boolean exists = false;
                                    for (int i = 0; i < pe.pids.length; ++i) {
                                        if (pe.pids[i] == app.pid) {
                                            exists = true;
                                            break;
                                        }
                                    }

                                    if (!exists) {
                                        // Grows the array by one slot and writes the new pid into
                                        // the last index.
                                        pe.pids = Arrays.copyOf(pe.pids, pe.pids.length + 1);
                                        pe.pids[pe.pids.length - 1] = app.pid;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (null != stats) {
                for (UsageStats stat : stats) {
                    String pkg = stat.getPackageName();
                    // Names containing ":" are skipped. Only packages in launchableApps that are not
                    // yet collected get an entry here.
                    if (!pkg.contains(":")) {
                        if (launchableApps.contains(pkg) && !installedApp.contains(pkg)) {
                            ViewUtil.ProcessEntry pe = new ViewUtil.ProcessEntry();
                            pe.packageName = pkg;
                            pe.processName = "";
                            pe.pids = new int[1];
                            // Pid 0 marks a package known only from usage stats, with no process
                            // id.
                            pe.pids[0] = 0;

                            installedApp.add(pkg);
                            processList.add(pe);
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
            }

            processEntries = processList;

        } else {
            BufferedReader reader = null;
            try {
                // The output of `ps` is read line by line by ViewUtil.parseProcessEntries. Only
                // IOException is caught, and the reader is closed in finally.
                Process process = Runtime.getRuntime().exec("ps");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                ArrayList<String> packageNames = new ArrayList<String>();
                ViewUtil.collectPackages(context, null, packageNames);
                processEntries = ViewUtil.parseProcessEntries(packageNames, reader);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        if (processEntries != null && processEntries.size() > 0) {
            for (ViewUtil.ProcessEntry pe : processEntries) {
                // Only the first pid of each entry is kept. A later entry for the same package
                // overwrites the earlier one.
                map.put(pe.packageName, pe.pids[0]);
            }
        }

        return map;
    }

    /**
     * Called as the pinned header moves to a new group. It writes that group's title and item
     * count into the shared header view, then syncs the expand indicator of the header and of
     * every group view with the list's current state.
     */
    @Override
    @SuppressLint("InflateParams")
    public void onGroupChanged(int groupPosition) {
        ApkGroup item = (ApkGroup) adapter.getGroup(groupPosition);
        View view = getHeaderView();
        TextView groupTitle = (TextView) view.findViewById(R.id.tv_group_title);
        TextView size = (TextView) view.findViewById(R.id.tv_size);
        groupTitle.setText(item.getTitle() + ":");
        size.setText("" + item.getSize());

        GroupViewBinder.setExpanded(view, listView.isGroupExpanded(groupPosition));

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            ApkGroup it = (ApkGroup) adapter.getGroup(i);
            View v = it.getGroupView();
            GroupViewBinder.setExpanded(v, listView.isGroupExpanded(i));
        }
        // Requests a relayout so the pinned header is redrawn with its new text.
        listView.requestLayout();
    }

    public void openAppDetails(AppStatusInfo info) {
        PackageUtils.showAppDetails(this, info.getPkgName());
    }

    /**
     * The uid argument is logged under the label "reason".
     */
    @Override
    public void onPackageAdded(String packageName, int uid) {
        Logger.info("onPackageAdded: " + packageName + ", reason: " + uid);
        refreshPackage(packageName);
    }

    @Override
    public void onPackageRemoved(String packageName, int uid) {
        Logger.info("onPackageRemoved: " + packageName + ", reason: " + uid);

        // A removed package is dropped from the adapter directly, with no rescan, and the memory
        // total is recomputed from the remaining rows.
        if (!TextUtils.isEmpty(packageName)) {
            adapter.removeApp(packageName);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                memoryText.setText(getString(R.string.memory_in_use, FileRemover.formatSize(adapter.getTotalMemory())));
            } else {
                memoryText.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onPackageChanged(String packageName, int uid, String[] components) {
        Logger.info("onPackageChanged: " + packageName + ", uid: " + uid);
        refreshPackage(packageName);
    }

    @Override
    public boolean onPackageIntent(Intent intent, String packageName, int uid, boolean uninstall) {
        return false;
    }

    @Override
    public void onPackagesAvailable(String[] packages) {
    }

    @Override
    public void onPackagesUnavailable(String[] packages) {
    }

    /**
     * Inflated with a null parent, so layout params are set by hand to fill the width and wrap the
     * height.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getHeaderView() {

        if (groupView == null) {
            groupView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.app_manager_group, null);
            groupView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        return groupView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Each child row is an AppStatusInfo, which supplies the package name for the details
        // screen.
        final AppStatusInfo appInfo = (AppStatusInfo) adapter.getChild(groupPosition, childPosition);
        PackageUtils.showAppDetails(this, appInfo.getPkgName());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_pre_installed_layout);
        getSupportActionBar().setTitle(R.string.pre_installed_apps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        packageManager = PackageUtils.getPackageManager();

        listView =  findViewById(R.id.listview_pre_installed);
        adapter = new AppListAdapter2(this);
        listView.setAdapter(adapter);
        listView.setOnHeaderUpdateListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        // Group 1 starts expanded.
        listView.expandGroup(1);

        memoryText = (TextView) findViewById(R.id.tv_pre_installed_app_memory);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            memoryText.setVisibility(View.GONE);
        }
        packageMonitor = new PackageMonitor();
        // Registered before the scan starts, so changes made during the scan still reach the list;
        // message 1 removes any duplicate row.
        packageMonitor.register(this, false, this);

        progressBar = (ProgressBar) findViewById(R.id.progressbar_scan);

        // This placeholder text stays until message 2 replaces or hides it.
        memoryText.setText(R.string.app_man_scannig);
        // Must come before the scan starts, because buildAppInfo reads cacheUtil through
        // getAppCacheSize.
        cacheUtil = new CacheUtil(this);
        new ScanThread().start();
    }


    @Override
    protected void onDestroy() {
        if (packageMonitor != null) {
            packageMonitor.unregister();
        }
        // Stops the scan loop at its next package. Clearing the handler drops results that are
        // already queued.
        scanCancelled = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * The group is toggled here by hand, and returning true consumes the click so the list does
     * not toggle it a second time.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (parent.isGroupExpanded(groupPosition)) {
            parent.collapseGroup(groupPosition);
        } else {
            parent.expandGroup(groupPosition);
        }
        GroupViewBinder.setExpanded(v, parent.isGroupExpanded(groupPosition));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs the full scan off the main thread and passes every result to the handler, so views are
     * only touched on the handler's thread.
     */
    private class ScanThread extends Thread {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            List<PackageInfo> packages = PackageUtils.getInstalledPackages();
            if (packages != null && packages.size() > 0) {
                Context context = AppContextProvider.get(AppContextHolder.instance);
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                Map<String, Integer> map;
                // Uses the running process list when ViewUtil says it is available, and the
                // fallback map otherwise.
                if (ViewUtil.canGetRunningAppProcesses(context)) {
                    map = getRunningProcessMap(context);
                } else {
                    map = getProcessPidMap(context);
                }

                for (PackageInfo info : packages) {
                    if (scanCancelled) {
                        break;
                    }

                    AppStatusInfo appInfo = buildAppInfo(info);

                    if (appInfo == null) {
                        continue;
                    }

                    // A package found in the pid map gets setSystem(true) and its process memory
                    // as codeSize. All other packages get setSystem(false).
                    if (map.containsKey(info.packageName)) {
                        appInfo.setSystem(true);
                        appInfo.setCodeSize(getProcessMemory(am, map.get(info.packageName)));
                    } else {
                        appInfo.setSystem(false);
                    }

                    Logger.debug(appInfo.toString());

                    handler.obtainMessage(1, appInfo).sendToTarget();
                }
            }

            // Sent even when the package list is empty or the scan was cancelled, so the progress
            // bar is always hidden. The handler drops it if the activity is finishing.
            handler.obtainMessage(2).sendToTarget();

        }
    }

}
