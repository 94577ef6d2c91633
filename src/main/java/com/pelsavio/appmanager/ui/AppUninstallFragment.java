/*
 * Lists installed apps in an expandable list so the user can pick and uninstall them. An
 * AppListLoader scans the apps and reports back through callbacks, which post messages 0 (start),
 * 1 (one app) and 2 (all apps done) to the Handler so the views change only in handleMessage.
 * Sorting by frequency or size may need usage-stats access, so applySort can open a permission
 * screen, and onActivityResult reloads or re-sorts once stats are available. Apps that cannot be
 * uninstalled directly are tracked in pendingUninstalls; onResume and the PackageMonitor callbacks
 * then drop or refresh their rows. The app count and total size are shown on screen and saved to
 * AppPrefs after a full load or on stop.
 */
package com.pelsavio.appmanager.ui;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.appmanager.AppListLoader;
import com.pelsavio.appmanager.Stoppable;
import com.pelsavio.appmanager.info.RecentAppInfo;
import com.pelsavio.appmanager.util.PackageMonitor;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.FileRemover;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The layout is inflated with a null parent in onCreateView, so the root's layout params are
 * dropped; the annotation silences the lint warning for that call.
 */
@SuppressLint("InflateParams")
public class AppUninstallFragment extends AppManagerBaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, AppListLoader.AppListListener, Stoppable,
        PackageMonitor.PackageChangeListener {

    private PinnedHeaderExpandableListView listView;

    private AppListAdapter adapter;

    private ProgressBar progressBar;

    private AppListLoader scanner;

    private Button uninstallButton;

    private TextView scanCountView;

    private TextView scanSizeView;

    private View bodyLayout;

    private View noUsageLayout;

    private PackageMonitor packageMonitor;

    /**
     * Holds packages whose removal cannot be confirmed when requested: apps sent to their details
     * screen, and packages still known after a removal broadcast. onResume prunes the entries that
     * PackageManager no longer finds.
     */
    private List<String> pendingUninstalls = new ArrayList<String>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!AppUninstallFragment.this.isAdded() || AppUninstallFragment.this.isDetached()) {
                return;
            }

            switch (msg.what) {
            // The button is disabled until message 2 arrives, so the button's enabled state also
            // tells stop() whether a full load has finished.
            case 0:// loading data
                uninstallButton.setEnabled(false);
                scanCountView.setText("0");
                scanSizeView.setText("0KB");
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 1: // app load finish
                final RecentAppInfo app = (RecentAppInfo) msg.obj;
                adapter.addApp(app, false);
                break;
            case 2:// all apps load finish
                uninstallButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // The sort runs once after the last app is added, not on every message 1.
                applySort(getCurrentSortMode(), isSortAscending());
                scanCountView.setText("" + adapter.getAppCount());
                scanSizeView.setText(FileRemover.formatSize(adapter.getTotalSize()));
                AppPrefs.setAppManDownAppNum(adapter.getAppCount());
                AppPrefs.setAppManDownAppSize(adapter.getTotalSize());
                break;
            }

        }
    };

    /**
     * Starts the system uninstall confirmation with an ACTION_DELETE intent for a "package:<name>"
     * URI. onActivityResult does not handle request code 1, so the list changes only when
     * onPackageRemoved fires.
     */
    private void uninstallPackage(String pkgName) {
        Uri packageUri = Uri.parse("package:" + pkgName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        startActivityForResult(uninstallIntent, 1);
    }

    /**
     * The loader may call this from its own thread, so the work is passed to the Handler as
     * message 2.
     */
    @Override
    public void onAppsLoaded() {
        Message.obtain(handler, 2).sendToTarget();
    }

    @Override
    public void onAppLoaded(RecentAppInfo app) {
        Message.obtain(handler, 1, app).sendToTarget();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void applySort(SortMode mode, boolean asc) {
        // On Lollipop and later, frequency sorting needs usage stats. If there are none, the
        // permission screen opens with request 12031 and the method returns without sorting;
        // onActivityResult picks it up from there. Earlier versions only switch between the
        // no-usage layout and the body.
        if (mode == SortMode.Freq) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (scanner.isUsageStatsEmpty()) {
                    Intent allow = new Intent(getActivity(), AllowPermissionsActivity.class);
                    allow.putExtra("is_source", "from_app_manager_freq");
                    startActivityForResult(allow, 12031);
                    return;
                } else {
                    bodyLayout.setVisibility(View.VISIBLE);
                }
            } else if (!scanner.hasUsedApps()) {
                bodyLayout.setVisibility(View.GONE);
                noUsageLayout.setVisibility(View.VISIBLE);
            } else {
                noUsageLayout.setVisibility(View.GONE);
                bodyLayout.setVisibility(View.VISIBLE);
            }
        } else if (mode == SortMode.Size) {
            // From Oreo on, size sorting uses the same usage-stats check and the same permission
            // request as frequency sorting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (scanner.isUsageStatsEmpty()) {
                    Intent allow = new Intent(getActivity(), AllowPermissionsActivity.class);
                    allow.putExtra("is_source", "from_app_manager_freq");
                    startActivityForResult(allow, 12031);
                    return;
                } else {
                    bodyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                noUsageLayout.setVisibility(View.GONE);
                bodyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            noUsageLayout.setVisibility(View.GONE);
            bodyLayout.setVisibility(View.VISIBLE);
        }
        // Each branch that does not return ends here, so the adapter is sorted even when the
        // no-usage layout is showing.
        Logger.info("mAdapter refresh:" + mode + ";" + asc);
        adapter.sort(mode, asc);
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops package broadcasts from reaching views that are being destroyed.
        if (packageMonitor != null)
            packageMonitor.unregister();
        super.onDestroyView();
    }

    @Override
    public boolean onPackageIntent(Intent intent, String packageName, int uid, boolean doit) {
        return false;
    }

    @Override
    public void onPackageAdded(String packageName, int uid) {
        Logger.info("onPackageAdded: " + packageName + ", reason: " + uid);
        // Broadcasts about this app's own package are ignored, so it never lists itself.
        if (packageName.equals(getActivity().getPackageName())) {
            return;
        }
        PackageManager pm = PackageUtils.getPackageManager();
        try {
            // The old row is removed first so an update or reinstall does not leave two rows. If
            // getPackageInfo throws, the row stays removed and only an error is logged.
            adapter.removePackage(packageName);
            final PackageInfo info = pm.getPackageInfo(packageName, 0);
            RecentAppInfo recentApp = scanner.createAppInfo(info);
            if (recentApp != null) {
                adapter.addApp(recentApp, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("onPackageAdded: " + packageName + " is not found");
        }

    }

    @Override
    public void onPackageChanged(String packageName, int uid, String[] components) {
        Logger.info("onPackageChanged: " + packageName + ", uid: " + uid);
    }

    @Override
    public void onPackagesAvailable(String[] packages) {

    }

    @Override
    public void stop() {
        // The labels are always refreshed, but the values are saved only when the button is
        // enabled, meaning a load reached message 2; a half-finished scan would save partial
        // totals.
        scanCountView.setText("" + adapter.getAppCount());
        scanSizeView.setText(FileRemover.formatSize(adapter.getTotalSize()));
        if (uninstallButton.isEnabled()) {
            AppPrefs.setAppManDownAppNum(adapter.getAppCount());
            AppPrefs.setAppManDownAppSize(adapter.getTotalSize());
        }
    }

    @Override
    public void onPackageRemoved(String packageName, int uid) {
        Logger.info("onPackageRemoved: " + packageName + ", reason: " + uid);
        // The uid argument is logged as a reason. When it is anything but 1, the package is looked
        // up again including uninstalled packages. If it still resolves to an app that is not
        // uninstallable, the row is added back and the package joins pendingUninstalls. Lookup
        // failures are ignored, so the row stays removed.
        adapter.removePackage(packageName);
        if (uid != 1) {
            PackageManager pm = PackageUtils.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES
                        | PackageManager.GET_DISABLED_COMPONENTS);
                RecentAppInfo recentApp = scanner.createAppInfo(info);
                if (recentApp != null && !recentApp.isUninstallable()) {
                    pendingUninstalls.add(packageName);
                    adapter.addApp(recentApp, true);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPackagesUnavailable(String[] packages) {

    }

    @Override
    public void loadData() {
        // Each step is null-checked because loadData can run before onCreateView has created the
        // adapter. The order is: clear rows, post message 0 to reset the labels, then start the
        // scan.
        if (adapter != null) {
            adapter.clear();
        }
        if (handler != null) {
            Message.obtain(handler, 0).sendToTarget();
        }
        if (scanner != null) {
            scanner.loadApps();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("requestCode: " + requestCode + ", resultCode: " + resultCode + ";" + sortItemId + ";" + sortAscending);
        // Only the usage-permission request is handled. On Oreo and later, a full reload rebuilds
        // the data with the new stats. Earlier versions hand the stats to the adapter and re-sort
        // only if frequency sorting is active, first syncing the menu check state. If the stats
        // are still empty, nothing changes.
        if (requestCode == 12031) {
            Map<String, UsageStats> usage = scanner.queryUsageStats(getActivity());
            if (usage != null && !usage.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    loadData();
                } else {
                    adapter.setUsageStats(usage);
                    if (getCurrentSortMode() == SortMode.Freq) {
                        ((AppManagerActivity) getActivity()).checkSortItem(sortItemId, sortAscending);
                        applySort(getCurrentSortMode(), isSortAscending());
                    }
                }
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Tapping a row toggles the checkbox kept in the row's ViewHolder tag. Returning true
        // consumes the click.
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTabPosition(0);
        // On Oreo and later, the initial sort menu item is sort-by-name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sortItemId = R.id.menu_sort_by_name;
        }

        // The scanner is created in onCreate, before any view exists, and reports to this fragment
        // through setListener.
        scanner = new AppListLoader(getActivity());
        scanner.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.app_uninstall_fragment_layout, null);

        listView = contentView.findViewById(R.id.listview_uninstall);
        progressBar = contentView.findViewById(R.id.progressbar_scan);
        scanCountView = contentView.findViewById(R.id.tv_scan_num);
        scanSizeView = contentView.findViewById(R.id.tv_scan_size);
        noUsageLayout = contentView.findViewById(R.id.layout_no_usage);
        bodyLayout = contentView.findViewById(R.id.layout_body);
        bodyLayout.setVisibility(View.VISIBLE);
        noUsageLayout.setVisibility(View.GONE);

        adapter = new AppListAdapter(this);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        // A null listener makes setOnHeaderUpdateListener return early, so the list shows no
        // pinned header.
        listView.setOnHeaderUpdateListener(null);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        packageMonitor = new PackageMonitor();
        packageMonitor.register(getActivity(), false, this);
        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            listView.expandGroup(i);
        }
        uninstallButton = contentView.findViewById(R.id.uninstall_btn);
        uninstallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uninstallable apps go straight to the system uninstall dialog. The others open
                // their details screen and are remembered so onResume can check whether the user
                // removed them there.
                List<RecentAppInfo> chooseApps = adapter.getSelectedApps();
                if (chooseApps != null && chooseApps.size() > 0) {
                    for (RecentAppInfo recentAppInfo : chooseApps) {
                        if (recentAppInfo.isUninstallable()) {
                            uninstallPackage(recentAppInfo.getPkgName());
                        } else {
                            pendingUninstalls.add(recentAppInfo.getPkgName());
                            PackageUtils.openAppDetails(getActivity(), recentAppInfo.getPkgName());
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.uninstall_need_select_apps, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return contentView;
    }

    @Override
    public void onDestroy() {
        // The scan is stopped and queued messages are dropped so neither the loader nor the
        // Handler reaches the fragment after destroy.
        if (scanner != null) {
            scanner.stop();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes group clicks, so tapping a group row does not collapse it.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onResume() {
        // A NameNotFoundException means the package is gone, so its row is removed. Names are
        // collected and removed from pendingUninstalls after the loop, because removing while the
        // for-each loop runs would throw ConcurrentModificationException.
        List<String> packages = new ArrayList<String>();
        for (String packageName : pendingUninstalls) {
            PackageManager pm = PackageUtils.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES
                        | PackageManager.GET_DISABLED_COMPONENTS);
            } catch (PackageManager.NameNotFoundException e) {
                adapter.removePackage(packageName);
                packages.add(packageName);
            }
        }
        pendingUninstalls.removeAll(packages);
        packages.clear();
        super.onResume();
    }
}
