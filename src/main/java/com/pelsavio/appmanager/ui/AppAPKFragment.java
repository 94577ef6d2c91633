/*
 * Lists APK files found on device storage in a grouped, expandable list and lets the user inspect,
 * install or delete them, one at a time or in bulk. Scanner and package callbacks are turned into
 * Handler messages, so the adapter, buttons and stored APK count and size change only on the
 * Handler's thread. The write-storage permission gates loading: without it an alert bar replaces
 * the list, and `onResume` reloads once the permission is granted. Deletion first tries a plain
 * file delete, then a saved document-tree URI, and otherwise opens a permission screen whose
 * result is handled in `onActivityResult` using `pendingPath`.
 */
package com.pelsavio.appmanager.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.appmanager.ApkFileScanner;
import com.pelsavio.appmanager.Stoppable;
import com.pelsavio.appmanager.info.ApkFileInfo;
import com.pelsavio.appmanager.info.ApkGroup;
import com.pelsavio.appmanager.util.PackageMonitor;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.FileRemover;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the list, scanner, pinned-header and package-monitor listener interfaces so the
 * fragment itself is registered as each of those listeners, and also receives `onSelectionChanged`
 * from the adapter.
 */
public class AppAPKFragment extends AppManagerBaseFragment
        implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, Stoppable, ApkFileScanner.ApkScanListener,
        PinnedHeaderExpandableListView.HeaderUpdateListener, PackageMonitor.PackageChangeListener {

    private PinnedHeaderExpandableListView listView;
    private ApkListAdapter adapter;

    /**
     * Alert bar shown instead of the list while the storage permission is missing; its click opens
     * the permissions activity.
     */
    private View permAlertBar;
    private View warningIcon;
    /**
     * Container for the scan spinner and status text; hidden when a scan finishes, but kept
     * visible when the limit is reached so the limit message stays on screen.
     */
    private View statusLayout;
    private ProgressBar scanProgress = null;
    private TextView statusText = null;

    /**
     * Handler message codes; only their distinctness matters.
     */
    private static final int MSG_REFRESH_LIST_DONE = 0;
    private static final int MSG_CHECK_APK_FINISH = 2;
    private static final int MSG_APK_FOUND = 1;
    private static final int MSG_GO_OVER_LIMIT = 30;

    private ViewGroup groupView;
    private Button cleanButton;
    private CheckBox selectAllBox;
    /**
     * Set only by `showPermissionTip`; `hidePermissionTip` and `onResume` act only while it is
     * true, so it marks that the alert bar is currently showing.
     */
    private boolean permissionPending = false;
    private PackageMonitor packageMonitor;
    /**
     * Path of the last file whose plain delete failed on Lollipop or later, kept so
     * `onActivityResult` can retry it through the tree URI the user grants.
     */
    private String pendingPath;


    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructed the fragment; all scanner results reach the adapter through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message can arrive after the fragment has left its activity; touching views or
            // calling `getString` then would fail, so such messages are dropped.
            if (!isAdded() || isDetached()) {
                return;
            }
            switch (msg.what) {
                // Sent by `loadData` before a scan starts: cleaning and select-all stay disabled
                // until the scan finishes or reaches its limit.
                case MSG_REFRESH_LIST_DONE:
                    cleanButton.setEnabled(false);
                    selectAllBox.setEnabled(false);
                    break;
                // Scan done: re-enable controls, hide the status area, sort once over the full
                // list, then persist the final count and total size.
                case MSG_CHECK_APK_FINISH:
                    cleanButton.setEnabled(true);
                    selectAllBox.setEnabled(true);
                    statusLayout.setVisibility(View.GONE);
                    applySort(getCurrentSortMode(), isSortAscending());
                    AppPrefs.setAppManApkNum(adapter.getApkCount());
                    AppPrefs.setAppManApkSize(adapter.getTotalSize());
                    break;
                // APKs are appended one by one as found; sorting is deferred to the finish or
                // limit message.
                case MSG_APK_FOUND:
                    adapter.addApk((ApkFileInfo) msg.obj, false);
                    break;
                // Limit reached: the spinner is hidden but the status text stays, showing how many
                // APKs were listed, which is the adapter's count at this moment.
                case MSG_GO_OVER_LIMIT:
                    cleanButton.setEnabled(true);
                    selectAllBox.setEnabled(true);
                    scanProgress.setVisibility(View.GONE);
                    int max = adapter.getApkCount();
                    String tips = getString(R.string.too_many_apks, max);
                    statusText.setText(tips);
                    applySort(getCurrentSortMode(), isSortAscending());
                    AppPrefs.setAppManApkNum(max);
                    AppPrefs.setAppManApkSize(adapter.getTotalSize());
                default:
                    break;
            }
        }

    };
    /**
     * Snapshot of the selected paths taken when the clean button is pressed; the confirm dialog's
     * OK handler deletes exactly these.
     */
    private List<String> selectedPaths;
    /**
     * Created in `onCreate`, so it survives view recreation; stopped in `onDestroy`.
     */
    private ApkFileScanner apkScanner;


    /**
     * Binds the group at the pinned position into the single shared header view, then syncs the
     * expanded indicator on every group's own view so header and rows agree after scrolling or
     * toggling.
     */
    @Override
    public void onGroupChanged(final int groupPosition) {

        ApkGroup group = (ApkGroup) adapter.getGroup(groupPosition);
        View view = getHeaderView();

        GroupViewBinder.bindGroup(view, group);
        GroupViewBinder.setExpanded(view, listView.isGroupExpanded(groupPosition));
        for (int i = 0; i < adapter.getGroupCount(); ++i) {
            GroupViewBinder.setExpanded(((ApkGroup) adapter.getGroup(i)).getGroupView(), listView.isGroupExpanded(i));
        }

        listView.requestLayout();
    }

    /**
     * Shows version, date, size and path for one APK. Clean opens a second confirm dialog before
     * deleting, and Install is offered only for uninstalled APKs.
     */
    public void showApkDialog(int groupPosition, int childPosition) {
        final ApkFileInfo info = (ApkFileInfo) adapter.getChild(groupPosition, childPosition);

        String name = info.getAppName();
        String version = info.getVersionName();
        View view = InfoViewFactory.createInfoView(getActivity(),
                getString(R.string.app_info_ver), version,
                getString(R.string.app_info_date), ViewUtil.formatDate(info.getApkTime()),
                getString(R.string.app_info_size), FileRemover.formatSize(info.getApkSize()),
                getString(R.string.apk_info_path), info.getFilePath());

        Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(getActivity());
        builder.setTitle(name)
                .setView(view)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.clean,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(
                                        getActivity());
                                builder.setTitle(R.string.confirm)
                                        .setMessage(getString(R.string.confirm_delete_apk, info.getAppName()))
                                        .setNegativeButton(R.string.cancel,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // When `deleteApkFile` returns false it may already
                                                        // have opened the permission screen; the entry then
                                                        // stays listed and no toast is shown here.
                                                        if (deleteApkFile(info.getFilePath())) {
                                                            adapter.removeApk(info.getFilePath());
                                                            Toast.makeText(getActivity(),
                                                                    R.string.delete_apks_successfully,
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }).create().show();
                            }
                        });

        // The neutral button must be added before `create()`, so the install option appears only
        // when the APK's package is not installed.
        if (info.getInstallState() == ApkFileInfo.InstallState.UNINSTALLED) {
            builder.setNeutralButton(R.string.install,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Builds the install intent for this file and hands it to the system.
                            Intent installAPKIntent = PackageUtils.getInstallIntent(getContext(), info.getFilePath());
                            startActivity(installAPKIntent);
                        }
                    });
        }
        builder.create().show();
    }

    @Override
    public void onApkFound(ApkFileInfo info) {
        // Posted rather than applied directly so the adapter is changed only on the Handler's
        // thread.
        handler.obtainMessage(MSG_APK_FOUND, info).sendToTarget();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // Toggles the row's checkbox when the row is clicked; returning true marks the click as
        // consumed.
        ViewHolder holder = (ViewHolder) v.getTag();
        if(holder != null) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        }
        return true;
    }

    @Override
    public boolean onPackageIntent(Intent intent, String packageName, int uid, boolean doit) {
        // Returns false for every package intent.
        return false;
    }

    /**
     * Add, change and remove events all re-read the info of each listed APK belonging to that
     * package, so its install state shown in the list follows the system.
     */
    @Override
    public void onPackageAdded(String packageName, int uid) {
        updateApksForPackage(packageName);
    }

    @Override
    public void onPackageChanged(String packageName, int uid, String[] components) {
        updateApksForPackage(packageName);
    }

    @Override
    public void onPackageRemoved(String packageName, int uid) {
        updateApksForPackage(packageName);
    }

    /**
     * Unavailable and available package batches are ignored.
     */
    @Override
    public void onPackagesUnavailable(String[] packages) {

    }


    @Override
    public void onPackagesAvailable(String[] packages) {
    }


    @Override
    public void applySort(SortMode sortMode, boolean isSortAsc) {
        // Sorting is done inside the adapter; it is called after a scan ends and whenever the sort
        // mode changes.
        adapter.sort(sortMode, isSortAsc);
    }

    @Override
    public void onSelectionChanged() {
        // The box is checked only when every listed APK is selected; for example, 5 listed with 4
        // selected leaves it unchecked. With an empty list both counts are 0, so it ends up
        // checked.
        selectAllBox.setChecked(adapter.getApkCount() == adapter.getSelectedPaths().size());
        // The clean button is disabled during a scan and while the permission tip shows, so counts
        // are persisted only when the list is complete.
        if (cleanButton.isEnabled()) {
            AppPrefs.setAppManApkNum(adapter.getApkCount());
            AppPrefs.setAppManApkSize(adapter.getTotalSize());
        }
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tab index 1 in the app manager's tabs.
        this.setTabPosition(1);
        // The scanner is tied to the fragment, not its view, and reports back through this
        // fragment's listener methods.
        apkScanner = new ApkFileScanner(getActivity());
        apkScanner.setListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, which is why the lint warning is suppressed.
        View view = inflater.inflate(R.layout.app_apk_files_fragment_layout, null);

        listView = (PinnedHeaderExpandableListView) view.findViewById(R.id.listview_apk);
        adapter = new ApkListAdapter(this);
        adapter.setListener(this);

        permAlertBar = view.findViewById(R.id.perm_alert_bar);
        warningIcon = view.findViewById(R.id.img_warning);
        statusLayout = view.findViewById(R.id.layout_status);
        scanProgress = (ProgressBar) view.findViewById(R.id.progressbar_scan);
        statusText = (TextView) view.findViewById(R.id.tv_status);

        listView.setAdapter(adapter);
        listView.setOnHeaderUpdateListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);

        // Registered per view and unregistered in `onDestroyView`, so package events arrive only
        // while the list exists.
        packageMonitor = new PackageMonitor();
        packageMonitor.register(getActivity(), false, this);

        // Expands every group the list reports when the view is created.
        for (int i = 0, c = listView.getCount(); i < c; ++i) {
            listView.expandGroup(i);
        }

        cleanButton = (Button) view.findViewById(R.id.btn_clean);
        selectAllBox = (CheckBox) view.findViewById(R.id.checkbox_select_all_apks);

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snapshot is reused by the confirm dialog, so later selection changes do not
                // alter what OK deletes.
                selectedPaths = adapter.getSelectedPaths();
                if (selectedPaths != null && selectedPaths.size() > 0) {
                    String showInfo = getString(R.string.confirm_delete_apks, selectedPaths.size());

                    // With exactly one selection the message names the app instead of giving a
                    // count; if the adapter does not return exactly one APK, the count message is
                    // kept.
                    if(selectedPaths.size() == 1) {

                        List<ApkFileInfo>infos = adapter.getSelectedApks();
                        if(infos != null && infos.size() == 1) {
                            showInfo = getString(R.string.confirm_delete_apk, infos.get(0).getAppName());
                        }
                    }

                    Dialog2.AlertDialogBuilder builder =
                            new Dialog2.AlertDialogBuilder(getActivity());

                    builder.setTitle(R.string.confirm)
                            .setMessage(showInfo)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Each path is tried independently; a failed one stays
                                            // listed and is only counted, and the success toast
                                            // appears only when all of them were deleted.
                                            int failedCount = 0;
                                            for (String appPath : selectedPaths) {
                                                if (deleteApkFile(appPath)) {
                                                    adapter.removeApk(appPath);
                                                } else {
                                                    failedCount++;
                                                }
                                            }
                                            if (failedCount == 0) {
                                                Toast.makeText(getActivity(),
                                                        R.string.delete_apks_successfully,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }).create()
                            .show();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.del_need_select_apks, Toast.LENGTH_LONG).show();
                }
            }

        });

        selectAllBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Applies the box's new checked state to all APKs at once.
                adapter.selectAll(selectAllBox.isChecked());
            }
        });

        // If the permission was flagged earlier, only the tip is shown; otherwise the runtime
        // permission is requested with request code 100. `Arrays.copyOf` turns the list's
        // `Object[]` into the `String[]` the request needs.
        boolean granted = PermissionUtil.hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        if (!granted) {
            if(AppPrefs.isPermissionFlagged("android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionTip();
            }
            else
            {
                ArrayList<String> permissionList = new ArrayList<>();
                permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
                PermissionUtil.requestPermissions(getActivity(), Arrays.copyOf(permissionList.toArray(), permissionList.size(), String[].class), 100);
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Stopping the scanner and clearing queued messages ensures no scan result reaches the
        // adapter after the fragment is destroyed.
        if (apkScanner != null) {
            apkScanner.stop();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in `onCreateView`.
        if (packageMonitor != null) {
            packageMonitor.unregister();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {

        // Toggles the group by hand and updates its arrow; returning true stops the list's own
        // toggle, which would otherwise undo this one.
        if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroup(groupPosition);
        } else {
            listView.expandGroup(groupPosition);
        }
        GroupViewBinder.setExpanded(view, listView.isGroupExpanded(groupPosition));

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Frequency sorting is not offered on this tab.
        menu.findItem(R.id.menu_sort_by_freq).setVisible(false);
    }


    @Override
    public void loadData() {
        // Without the permission nothing is cleared or scanned; the tip or request was already
        // handled in `onCreateView`.
        if (!PermissionUtil.hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return;
        }

        if (handler != null) {
            // Queued, not run immediately, so the controls are disabled once the Handler processes
            // it, ahead of any APK-found message from the new scan.
            handler.obtainMessage(MSG_REFRESH_LIST_DONE).sendToTarget();
        }

        if (adapter != null) {
            adapter.clear();
        }

        if (apkScanner != null) {
            // The tip is hidden before scanning; it has an effect only if it was shown.
            hidePermissionTip();

            apkScanner.startScan();
        }
    }


    public void showPermissionTip() {

        // Runtime permissions exist only from Android M, so below that no tip is shown.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return;

        if(!isAdded() || isDetached())
            return;

        // Marks the tip as shown so `onResume` knows to retry loading once the permission is
        // granted.
        permissionPending = true;

        TextView textView = (TextView)permAlertBar.findViewById(R.id.alert_msg);
        textView.setText(R.string.allow_storage_permission_tip);

        warningIcon.setVisibility(View.VISIBLE);
        permAlertBar.setVisibility(View.VISIBLE);
        permAlertBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
                intent.putExtra("is_source", "from_app_manager_apk");
                startActivity(intent);
            }

        });
        // The list and status area are hidden and all controls disabled, so nothing can be
        // selected or deleted while the permission is missing.
        statusLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        cleanButton.setEnabled(false);
        selectAllBox.setChecked(false);
        selectAllBox.setEnabled(false);

    }


    public void hidePermissionTip() {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return;

        if (!isAdded() || isDetached())
            return;

        // Acts only if the tip was shown: clears stale entries and restores the list, status area
        // and controls.
        if (permissionPending) {
            permissionPending = false;
            if (adapter != null) {
                adapter.clear();
            }
            permAlertBar.setVisibility(View.GONE);
            warningIcon.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);

            cleanButton.setEnabled(true);
            selectAllBox.setEnabled(true);
        }

    }


    /**
     * Hides the tip, reloads and marks the data as loaded, even if `loadData` returned early for
     * lack of permission.
     */
    public void refreshApkList() {
        hidePermissionTip();
        loadData();
        setDataLoaded(true);
    }

    @Override
    public void onLimitReached() {
        if (handler != null) {
            // Posted for the same reason as the other scanner callbacks.
            handler.obtainMessage(MSG_GO_OVER_LIMIT).sendToTarget();
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View getHeaderView() {
        // Inflated once and reused for every pinned group; explicit list layout params are set
        // because it was inflated without a parent.
        if (groupView == null) {
            groupView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.app_manager_group, null);
            groupView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return groupView;
    }

    @Override
    public void onScanFinished() {
        if (handler != null) {
            // Triggers the final sort and persistence of count and size on the Handler's thread.
            handler.obtainMessage(MSG_CHECK_APK_FINISH).sendToTarget();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean granted = PermissionUtil.hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        // Only when the tip was showing: if the user granted the permission elsewhere, loading
        // restarts and also hides the tip. The select-all box is cleared in either case.
        if(permissionPending) {
            if(granted) {
                loadData();
            }
            selectAllBox.setChecked(false);
        }
    }

    /**
     * Request code matched in `onActivityResult` for both the permission screen and the document
     * tree picker.
     */
    private static final int REQUEST_CODE = 20;
    /**
     * Returns true when the file is gone, whether it was already missing or deleted directly or
     * through the saved tree URI. Otherwise, from Lollipop on, it opens the permission screen and
     * returns false, and the deletion then finishes in `onActivityResult`. Any exception also
     * yields false.
     */
    private boolean deleteApkFile(String apkFilePath) {

        try {

            File file = new File(apkFilePath);
            if(!file.exists()) {
                return true;
            }

            if(file.delete()) {
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stored before any permission request, because `onActivityResult` has no other
                // way to know which file to retry.
                pendingPath = apkFilePath;
                boolean hasGrantPermission = AppPrefs.getHasGrantPermissionForExternalStorage();
                if (hasGrantPermission) {
                    String uriString = AppPrefs.getExternalStorageUri();
                    Uri treeUri = Uri.parse(uriString);
                    Logger.debug("AppAPKFragment", "uri string:" + uriString + ", uri name:" + treeUri);
                    if (ViewUtil.deleteDocument(getActivity(), treeUri, pendingPath)) {
                        return true;
                    } else {
                        // A saved grant that can no longer delete is cleared, so later deletions
                        // go straight to requesting a new one.
                        AppPrefs.setHasGrantPermissionForExternalStorage(false);
                        AppPrefs.setExternalStorageUri(null);
                        requestSdcardPermission();
                    }
                }
                else
                {
                    requestSdcardPermission();
                }
            }

        } catch (Exception e) {

        }

        return false;
    }

    private void updateApksForPackage(String packageName) {
        // Only APKs already listed for this package are refreshed; the scanner reloads each one's
        // info from its path.
        List<String> list = adapter.getApkPathsForPackage(packageName);
        for (String path: list) {
            ApkFileInfo info = apkScanner.loadApkInfo(path);
            adapter.updateApk(info);

        }
    }

    private void requestSdcardPermission() {
        final Intent intent = new Intent(getActivity(), AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_apk_manager");
        // Started for a result so the granted tree URI comes back to `onActivityResult`.
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this fragment's request code on Lollipop or later is
        // handled; cancellations do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // The document tree picker returns its uri as data, the permission screen as an extra
            Uri treeUri = null;
            if (data != null) {
                String uriString = data.getStringExtra("uri");
                treeUri = uriString != null ? Uri.parse(uriString) : data.getData();
            }
            if (treeUri == null) {
                return;
            }
            Logger.debug("AppAPKFragment", "treeUri:" + treeUri.toString());

            // Retries the remembered file through the returned tree. On success the entry is
            // removed and the grant is kept for the later deletions in `deleteApkFile`.
            if(ViewUtil.deleteDocument(getActivity(), treeUri, pendingPath)) {
                adapter.removeApk(pendingPath);

                // Only the read and write grant bits of the result intent may be passed to
                // `takePersistableUriPermission`; it makes the grant outlast this process.
                int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                AppPrefs.setHasGrantPermissionForExternalStorage(true);
                AppPrefs.setExternalStorageUri(treeUri.toString());

                Logger.debug("AppAPKFragment", "set permission grant:" + treeUri.toString());
            }
            else {
                // On failure the user can cancel, or choose start to open the system document tree
                // picker. Its result returns here with the same request code, so the same path is
                // retried with the newly picked tree.
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(
                        getActivity());
                builder.setMessage(R.string.sdcard_delete_file_fail)
                        .setPositiveButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.start,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                        startActivityForResult(intent, REQUEST_CODE);
                                        Toast.makeText(getActivity(), getResources().getString(R.string.sdcard_hint), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                })
                        .create().show();

            }
        }
    }
}
