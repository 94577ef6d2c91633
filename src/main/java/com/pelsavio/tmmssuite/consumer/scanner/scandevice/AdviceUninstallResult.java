/*
 * Lists the risky apps and files found by a scan and lets the user approve or remove the selected
 * ones. onCreate copies the risk list from ScanningResultActivity, registers a PackageMonitor and
 * builds the adapter. Approving records each item with the trust scanner and drops its row at
 * once. Removal either launches the system uninstall prompt for apps, whose rows are dropped later
 * in onPackageRemoved, or deletes files through deleteFile. File deletion can fall back to a
 * storage-access request whose outcome arrives in onActivityResult under request code 20, sharing
 * pendingPath with deleteFile; request code 2 handles rows settled in ScanDetailActivity.
 */
package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsavio.appmanager.Stoppable;
import com.pelsavio.appmanager.util.PackageMonitor;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUtils;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdviceUninstallResult extends TrackedActivity implements Stoppable,
        PackageMonitor.PackageChangeListener {

    private static final String TAG = LogTagUtil.makeTag(AdviceUninstallResult.class);
    /**
     * Lets the anonymous listeners pass the activity without writing AdviceUninstallResult.this.
     */
    private final Context activityContext = this;
    private CheckBox selectAllBox = null;
    private Button uninstallButton = null;
    private Button approveButton = null;
    private ListView listView = null;
    private UninstallAppAdapter adapter = null;
    private ArrayList<VirusAppInfo> virusApps = null;
    private PackageMonitor packageMonitor = null;
    /**
     * Set by deleteFile on success; the uninstall handler clears it before each file and reads it
     * afterwards.
     */
    private boolean fileDeleted = false;
    /**
     * Path waiting for storage access; being a single field, it holds the last file that reached
     * the request step.
     */
    private String pendingPath;

    private void initViews() {
        selectAllBox = (CheckBox) findViewById(R.id.checkbox_select_all_apks);
        uninstallButton = (Button) findViewById(R.id.advice_uninstall);
        approveButton = (Button) findViewById(R.id.advice_approve);
        listView = (ListView) findViewById(R.id.listview_uninstall);
        adapter = new UninstallAppAdapter(virusApps, this);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking or unchecking select-all applies to every row at once.
                adapter.setAllChecked(selectAllBox.isChecked());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped row's details to the detail screen; the result under request
                // code 2 tells this screen which row to drop.
                Intent intent = new Intent(activityContext, ScanDetailActivity.class);
                intent.putExtra("KEY_PACKAGE_NAME", virusApps.get(position).getPackageName());
                intent.putExtra("KEY_APP_NAME", virusApps.get(position).getAppName());
                intent.putExtra("KEY_LEAK_BITS", virusApps.get(position).getLeakBits());
                intent.putExtra("KEY_FILE_PATH", virusApps.get(position).getFilePath());
                intent.putExtra("KEY_TYPE", virusApps.get(position).getType());
                intent.putExtra("KEY_VIRUS_TYPE", virusApps.get(position).getVirusType());
                intent.putExtra("KEY_NEW_ADD_LEAK_BITS", virusApps.get(position).getNewAddLeakBits());
                intent.putExtra("KEY_NEW_ADD_LEAK_LEVEL", virusApps.get(position).getNewAddLeakLevel());
                intent.putExtra("KEY_FLAG", "FROM AdviceUninstallResult");
                startActivityForResult(intent, 2); // Deliver the file path to
                                                   // the ScanDetailActivity
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<VirusAppInfo> selectedList = adapter.getSelectedApps();
                // A null or empty selection falls to the else branch, which only shows a hint.
                if (selectedList != null && selectedList.size() > 0) {
                    // Staggers usage-record timestamps by one second per item, so three approvals
                    // are stamped now, now+1s and now+2s.
                    int offset = 0;
                    for (VirusAppInfo vInfo : selectedList) {
                        // Type 1 is an installed app, which needs its version from PackageManager;
                        // other types are files approved by path.
                        if (vInfo.getType() == 1) {// app
                            final PackageManager pm = getPackageManager();
                            PackageInfo pi = null;
                            try {
                                pi = pm.getPackageInfo(vInfo.getPackageName(), 0);
                            } catch (Exception e) {
                                Toast.makeText(AdviceUninstallResult.this.getApplicationContext(),
                                        R.string.privacy_unable_to_add_approve,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                                // Returns from the whole handler: items handled earlier in this
                                // loop stay approved and removed, the rest are untouched, and no
                                // success toast shows.
                                return;
                            }
                            ScanViewModelFactory.createScanTrustScanner(activityContext).
                                    addApprovedApp(vInfo.getPackageName(), vInfo.getAppName(), pi.versionCode,
                                            pi.versionName,
                                            vInfo.getFilePath(), vInfo.getLeakBits(), 0);
                            // Apps are removed by package and files by path, matching how each
                            // kind is identified.
                            adapter.removeByPackage(vInfo.getPackageName());
                        } else {
                            ScanViewModelFactory.createScanTrustScanner(activityContext).
                                    addApprovedFile(vInfo.getPackageName(), vInfo.getAppName(),
                                            vInfo.getFilePath(), vInfo.getLeakBits(), 0);
                            adapter.removeByPath(vInfo.getFilePath());
                        }
                        // Each approval is logged to analytics with the item's name and package.
                        FirebaseEventTracker.getInstance(AdviceUninstallResult.this).logSecurityScanTrust(
                                vInfo.getAppName(), vInfo.getPackageName());

                        // Write a scan usage record when the user approves the
                        // threat
                        UsageRepositoryFactory.getScanRepository(AdviceUninstallResult.this)
                                .recordUsage(System.currentTimeMillis() + offset * 1000, 0, 0, 0, 1, "");
                        offset++;
                        // Also sets the scanner's stored result for this path to status 0.
                        ScanViewModelFactory.createMarsScanner(AdviceUninstallResult.this).updateResultStatus(vInfo.getFilePath(), 0);
                    }

                    // A checked select-all box is taken to mean every row was approved, so the
                    // screen closes.
                    if (selectAllBox.isChecked()) {
                        finish();
                    }

                    Toast.makeText(AdviceUninstallResult.this.getApplicationContext(),
                            R.string.privacy_approve_added,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AdviceUninstallResult.this,
                            R.string.trust_need_select_apks,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<VirusAppInfo> selectedList = adapter.getSelectedApps();
                if (selectedList != null && selectedList.size() > 0) {
                    for (VirusAppInfo vInfo : selectedList) {
                        if (vInfo.getType() == 1) {// app
                            // Only starts the system uninstall prompt; the row is removed later by
                            // onPackageRemoved if the user confirms.
                            uninstallPackage(vInfo.getPackageName());
                        } else {
                            // file
                            fileDeleted = false;
                            // fileDeleted was reset just above because deleteFile sets it only on
                            // success. After a storage-access request it stays false, and the row
                            // remains until onActivityResult removes it.
                            String path = vInfo.getFilePath();
                            deleteFile(path);
                            if (fileDeleted) {
                                ScanUtils.recordUsage(AdviceUninstallResult.this);
                                adapter.removeByPath(path);
                            }
                        }
                    }

                } else {
                    Toast.makeText(AdviceUninstallResult.this,
                            R.string.uninstall_need_select_apps,
                            Toast.LENGTH_SHORT).show();
                }
                // Runs even when nothing was selected, closing the screen once no rows remain.
                if (adapter.getCount() == 0) {
                    finish();
                }
            }
        });
    }

    private void uninstallPackage(String packageName) {
        // A package: URI with ACTION_DELETE asks the system to show its uninstall prompt for that
        // package.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(
                Intent.ACTION_DELETE, packageUri);
        startActivity(uninstallIntent);
        Logger.log(TAG, "package Name:" + packageName);
    }

    private void requestSdcardAccess() {
        Intent intent = new Intent(this, AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_scan_advice");
        // Request code 20 routes the granted tree URI back to onActivityResult, which deletes
        // pendingPath with it.
        startActivityForResult(intent, 20);
    }

    /**
     * Only removals matter to this screen; the other PackageMonitor callbacks do nothing.
     */
    @Override
    public void onPackageChanged(String arg0, int arg1) {}

    @Override
    public void onPackageRemoved(String packageName, int reason) {
        Logger.log("Result onPackageRemoved: " + packageName + ", reason: " + reason);
        // This is reported for every removed package, not only listed ones. Only listed ones
        // record usage.
        boolean listed = false;
        for (VirusAppInfo vInfo : virusApps) {
            if (packageName.equals(vInfo.getPackageName())) {
                listed = true;
            }
        }
        // The adapter row and the stored scan result are cleared for every removed package,
        // matched or not; only the usage record depends on listed.
        adapter.removeByPackage(packageName);
        ScanViewModelFactory.createMarsScanner(this).removeResult(packageName);
        if (listed) {
            ScanUtils.recordUsage(this);
        }
    }

    @Override
    public void onPackagesChanged(String arg0, int arg1, String[] arg2) {}

    @Override
    public void onPackagesRemoved(String[] arg0) {}

    @Override
    public void onPackagesUpdated(String[] arg0) {}

    @Override
    public boolean onPackageIntent(Intent arg0, String arg1, int arg2, boolean arg3) {
        return false;
    }

    @Override
    public void stop() {
        // Keeps select-all in step with row selection; an empty list counts as all selected (0
        // equals 0) and checks the box.
        if (adapter.getCount() == adapter.getSelectedCount()) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }
    }

    @Override
    public boolean deleteFile(String path) {
        /*for android 5.0 and the above, you need three steps to delete sdcard file
        * 1.try to delete in regular way
        * 2.try to get the tree uri from preferences and delete in uri way
        * 3.show request sdcard access grant dialog and delete via the returning tree uri */

        try {
            File f = new File(path);
            // if already deleted return true
            if (!f.exists()) {
                fileDeleted = true;
                return true;
            }

            // step 1 - try to delete file in the old way
            if (f.delete()) {
                fileDeleted = true;
                return true;
            }

            //on andoid 5.0 or above, check if you have permission first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Saved before step 2 so that step 3's later result knows which file to delete.
                pendingPath = path;

                // step 2- try to delete file in URI way
                if (AppPrefs.getHasGrantPermissionForExternalStorage()) {
                    String uri_str = AppPrefs.getExternalStorageUri();
                    // The stored tree URI comes from an earlier successful grant saved in
                    // onActivityResult.
                    Uri uri = Uri.parse(uri_str);
                    Logger.log(TAG, "uri string:" + uri_str + ", uri name:" + uri);
                    if (ViewUtil.deleteFileByTreeUri(this, uri, pendingPath)) {
                        fileDeleted = true;
                        return true;
                    }
                }

                // step 3- try to delete file through request access
                // when permission is not granted and if success, remove the row from the list
                requestSdcardAccess();
            }
        } catch (Exception e) {
            // Any exception, such as from a null path, reports false without touching fileDeleted.
            return false;
        }
        // Reached below Android 5.0 after a failed delete, or after step 3 has started; in the
        // second case the outcome arrives later through request code 20.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Received the file path which trust/ignore by
                // ScanDetailActivity, then remove the row
                String filepath = data.getStringExtra("KEY_FILE_PATH");
                // Removes only the first row whose path matches, records usage once and refreshes
                // the list.
                for (int i = 0; i < virusApps.size(); i++) {
                    if (virusApps.get(i).getFilePath().equals(filepath)) {
                        virusApps.remove(i);
                        ScanUtils.recordUsage(this);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        if (requestCode == 20) {
            if (resultCode == RESULT_OK) {
                String uriStr = data.getStringExtra("uri");
                // Prefers a uri extra and falls back to the intent data. This covers both a result
                // carrying that extra and a plain ACTION_OPEN_DOCUMENT_TREE result, which puts the
                // tree in the data.
                Uri treeUri = uriStr != null ? Uri.parse(uriStr) : data.getData();
                Logger.log(TAG, "treeUri:" + treeUri.toString());
                if (ViewUtil.deleteFileByTreeUri(this, treeUri, pendingPath)) {
                    ScanUtils.recordUsage(this);
                    adapter.removeByPath(pendingPath);
                    // Keeps only the read and write grant flags from the result and persists them.
                    // The grant then survives restarts, and step 2 of deleteFile can reuse the
                    // saved URI.
                    int takeFlags =
                            data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(
                            treeUri, takeFlags);
                    AppPrefs.setHasGrantPermissionForExternalStorage(true);
                    AppPrefs.setExternalStorageUri(treeUri.toString());
                    Logger.log(TAG, "set permission grant:" + treeUri.toString());
                } else {
                    // On failure the user may pick a folder directly; that result returns under
                    // code 20 again and retries with the same pendingPath.
                    Dialog2.AlertDialogBuilder dialogBuilder = new Dialog2.AlertDialogBuilder(AdviceUninstallResult.this)
                            .setMessage(R.string.sdcard_delete_file_fail)
                            .setNegativeButton(R.string.cancel,
                                    (new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }));

                    dialogBuilder.setPositiveButton(R.string.start,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent requestIntent = new Intent(
                                            Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    // Opens the system folder picker directly, shown with a hint
                                    // toast, rather than going through AllowPermissionsActivity.
                                    startActivityForResult(requestIntent, 20);
                                    Toast.makeText(AdviceUninstallResult.this, getResources().getString(R.string.sdcard_hint),
                                            Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.create().show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setTitle(R.string.advice_scan_results_title);

        ViewUtil.setupActivity(this);
        setContentView(R.layout.advice_uninstall_app);

        virusApps = new ArrayList<>();
        // With no risk list, the method returns before the monitor and views exist; adapter stays
        // null, so onResume closes the screen.
        if (ScanningResultActivity.getRiskApps() == null) return;
        virusApps.addAll(ScanningResultActivity.getRiskApps());
        Logger.log(TAG, "List size:" + virusApps.size());

        packageMonitor = new PackageMonitor();
        // Registration makes this activity receive onPackageRemoved, which is how uninstalled rows
        // leave the list.
        packageMonitor.register(activityContext, false, this);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // packageMonitor is null when onCreate returned early, hence the check.
        if (packageMonitor != null) {
            packageMonitor.unregister();
        }

        if (listView != null) {
            listView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes the screen when there is nothing to show, including when returning to it after
        // the list has emptied.
        if (adapter == null
                || (adapter != null && adapter.getCount() == 0)) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
