/*
 * Shows the scan verdict for one flagged installed app (type 1) or package file (type 2) and lets
 * the user uninstall or delete it, add it to or remove it from the approved list, or open an app
 * update. onCreate reads every input from intent extras, derives threat flags, binds views, sets
 * visibility by risk type and caller, loads label, icon and version from the package manager,
 * wires the buttons and then fills the privacy list, in that order because each step reads fields
 * set by an earlier one. When a file cannot be deleted directly, deletion falls back to a
 * user-granted document tree, requested with request code 20 and finished in onActivityResult. The
 * delete menu is shown only when the screen was opened from the history list.
 */
package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.scaninfo.ThreatLabel;
import com.pelsavio.tmmssuite.antimalware.result.MarsPatternParser;
import com.pelsavio.tmmssuite.antimalware.result.PrivacyPattern;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUtils;
import com.pelsavio.tmmssuite.antimalware.ui.AppInfoEntry;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.io.File;
import java.math.BigInteger;

/**
 * show detail info of one suspicious app
 */
public class ScanDetailActivity extends TrackedActivity {
    private static final String TAG = LogTagUtil.getTag(ScanDetailActivity.class);

    private Context context;
    private String appName;
    private String packageName;
    /**
     * Passed unchanged to ScanUtils.classifyThreatFlags, to AppInfoEntry.create and to the
     * approved-list calls; an empty value skips the entry state change when approval is removed.
     */
    private String leakBits; // bitmap of the leak info
    /**
     * Passed unchanged to deleteHistory when the delete menu item is chosen.
     */
    private String historyPos; // position of history info, used in deletion
    private String virusName;
    /**
     * Read from KEY_TYPE with a default of 0; with 0, no type branch runs, so nothing is
     * uninstalled or deleted and no package info is loaded.
     */
    private int type; // 1: installed package, 2: file
    /**
     * Protection level from AppPrefs, compared with newLeakLevel in onResume to decide whether the
     * new-risk label is shown.
     */
    private int riskThreshold;
    private String filePath;

    private String virusType;

    /**
     * Filled by parseLeakInfo from leakBits; the three strings together give riskFlags.
     */
    private String threatTypes;
    private String threatCategories;
    private String threatDetails;
    /**
     * Match level stored with the package or file when it is added to the approved list.
     */
    private int riskFlags;

    /**
     * Caller tag from KEY_FLAG, compared with fixed strings to pick which result intent to return
     * and whether a deleted file is also removed from history.
     */
    private String flag;
    private boolean fromApproveList;
    private boolean fromUpdateList;
    private boolean fromHistoryList;

    /**
     * Hex bitmap of privacy leaks added since the last scan; turned into newLeakChannels by
     * loadLeakList.
     */
    private String newLeakBits;
    /**
     * Pipe-joined pattern names from parseRiskNames, searched by the adapter to mark rows as new;
     * null when newLeakBits is empty.
     */
    private String newLeakChannels;
    /**
     * Defaults to 0 when the extra is absent, which turns off both checks in onResume.
     */
    private int newLeakLevel;

    private final boolean isEnabled = false;

    private ImageView appIcon;
    private TextView appNameView, versionView, leakChannelText, highRiskLabel;
    private RelativeLayout permAlertBar = null;
    private LinearLayout threatInfoLayout;
    private LinearLayout privacyInfoLayout;

    private NewListView privacyList;

    private Button uninstallButton, approveButton, updateButton;
    private boolean isRansom  = false;
    private boolean isHighPrivacy = false;
    /**
     * Cleared only for the Privacy risk type; it then keeps the footer visible for a missing file
     * and stops a deleted file from being removed from history.
     */
    private boolean showFooter = true;

    /**
     * Returns the names of all privacy patterns whose bits overlap the hex bitmap, joined with
     * "|", or null for an empty input. For example "3" parses to binary 11, so any pattern with
     * bit 0 or bit 1 set is listed. A bitmap that fails to parse stays zero, so nothing matches
     * and the empty string is returned.
     */
    private String parseRiskNames(String bitmap) {
        StringBuilder sb = new StringBuilder();
        BigInteger bi = BigInteger.ZERO;
        if (TextUtils.isEmpty(bitmap)) return null;

        try {
            bi = new BigInteger(bitmap, 16);
        } catch (NumberFormatException e) {
            // malformed bits are treated as no bits
        }

        MarsPatternParser parser = MarsPatternParser.getInstance();
        for (PrivacyPattern pattern : parser.getPrivacyList()) {
            // A nonzero AND means at least one bit is shared between the bitmap and this pattern.
            if (!bi.and(pattern.getPattern()).equals(BigInteger.ZERO)) {
                // The separator goes only between names, so a single match yields just its name
                // with no leading "|".
                if (sb.length() >= 1) { sb.append("|"); }
                sb.append(pattern.toString());
            }
        }
        return sb.toString();
    }

    private void parseLeakInfo() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbCategory = new StringBuilder();
        StringBuilder sbDetails = new StringBuilder();

        // Fills the three builders from leakBits; their contents are kept as strings and then
        // reduced to one match level.
        ScanUtils.classifyThreatFlags(leakBits, sb, sbCategory, sbDetails);
        threatTypes = sb.toString();
        threatCategories = sbCategory.toString();
        threatDetails = sbDetails.toString();
        riskFlags = MarsScanHelper.getMatchLevel(threatTypes, threatCategories, threatDetails);
    }

    /**
     * Splits the "|" list and compares only the part of each entry before the first "#" with the
     * given key, so "a@b#x" matches key "a@b". Returns false for a null or empty list.
     */
    private boolean containsLeakBit(String bit, String bitmap) {
        if (TextUtils.isEmpty(bitmap)) return false;
        String[] bitList = bitmap.split("\\|");

        for (int i = 0; i < bitList.length; i++) {
            String bitName = bitList[i].split("#")[0];
            if (bit.equals(bitName)) {
                return true;
            }
        }
        return false;
    }

    private void updateHistoryState() {
        // Asks the scanner to refresh the stored entry for this file path; called from onResume
        // when new leaks were reported.
        ScanViewModelFactory.createMarsScanner(this).refreshEntry(filePath);
    }

    /**
     * binds the views and sets the action bar title
     */
    private void initViews() {
        permAlertBar = (RelativeLayout) findViewById(R.id.perm_alert_bar);
        threatInfoLayout = (LinearLayout) findViewById(R.id.ll_threat_info);
        privacyInfoLayout = (LinearLayout) findViewById(R.id.ll_privacy_info);

        // Resets the scroll position so the screen opens at its top.
        ScrollView scrollView = ((ScrollView) findViewById(R.id.scroll_list));
        scrollView.smoothScrollTo(0, 0);

        privacyList = (NewListView) findViewById(R.id.lv_privacy);

        leakChannelText = (TextView) findViewById(R.id.threat_leak_channel);
        uninstallButton = (Button) findViewById(R.id.threat_action_uninstall);
        approveButton = (Button) findViewById(R.id.threat_action_approve);
        updateButton = (Button) findViewById(R.id.update_app);

        // Only installed packages get the uninstall label; for files the button keeps its text
        // from the layout.
        if (type == 1) {
            uninstallButton.setText(R.string.must_button_uninstall);
        }

        if (fromApproveList) {
            getSupportActionBar().setTitle(R.string.privacy_approve_app);
        } else {
            getSupportActionBar().setTitle(R.string.details);
        }
    }

    /**
     * set those components that related to the risk state
     */
    private void bindRiskState() {
        // Computed before the switch because the Threat case and loadAppInfo both read it.
        isRansom = ThreatLabel.isRansom(virusName);

        if (virusType != null) {
            // Only the part before the first ";" picks the case, so "Threat;extra" is handled as
            // "Threat"; an unknown value leaves every view as the layout set it.
            String tmpType = virusType.split(";")[0];
            Logger.log("risk type:" + tmpType + " ... " + virusType);
            switch (tmpType) {
                case "PUA":
                    leakChannelText.setText(getResources().getString(R.string.scan_result_pua_desc));
                    threatInfoLayout.setVisibility(View.VISIBLE);
                    privacyInfoLayout.setVisibility(View.GONE);
                    approveButton.setVisibility(View.GONE);
                    highRiskLabel.setVisibility(View.VISIBLE);
                    break;
                case "Threat":
                    if (isRansom) {
                        leakChannelText.setText(getResources().getString(R.string.scan_result_ransom_desc));
                    } else {
                        leakChannelText.setText(Html.fromHtml(getResources().getString(R.string.scan_result_threat_desc)));
                    }
                    threatInfoLayout.setVisibility(View.VISIBLE);
                    privacyInfoLayout.setVisibility(View.GONE);
                    approveButton.setVisibility(View.GONE);
                    highRiskLabel.setVisibility(View.VISIBLE);
                    break;
                case "Fake":
                    leakChannelText.setText(getResources().getString(R.string.scan_result_fake_desc));
                    threatInfoLayout.setVisibility(View.VISIBLE);
                    privacyInfoLayout.setVisibility(View.GONE);
                    approveButton.setVisibility(View.GONE);
                    highRiskLabel.setVisibility(View.VISIBLE);
                    break;
                case "HIGH_PRIVACY":
                    // Read later by loadAppInfo to pick the advice text for the label.
                    isHighPrivacy = true;
                    privacyList.setFocusable(false);
                    threatInfoLayout.setVisibility(View.GONE);
                    privacyInfoLayout.setVisibility(View.VISIBLE);
                    approveButton.setVisibility(View.VISIBLE);
                    highRiskLabel.setVisibility(View.VISIBLE);
                    break;
                case "Privacy":
                    privacyList.setFocusable(false);
                    threatInfoLayout.setVisibility(View.GONE);
                    privacyInfoLayout.setVisibility(View.VISIBLE);
                    approveButton.setVisibility(View.VISIBLE);
                    highRiskLabel.setVisibility(View.GONE);
                    // A missing file then hides only the uninstall button instead of the whole
                    // footer, so approval stays possible.
                    showFooter = false;
                    break;
                default:
            }
        }

        // Runs after the switch so the approved-list layout overrides whatever the risk type
        // chose: only a remove-approval button is left.
        if (fromApproveList) {
            uninstallButton.setVisibility(View.GONE);
            approveButton.setVisibility(View.VISIBLE);
            approveButton.setText(R.string.privacy_approve_remove);

            ViewGroup.LayoutParams params = approveButton.getLayoutParams();
            if (params != null) {
                // Lets the button shrink to its own text in place of the layout width.
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                approveButton.setLayoutParams(params);
            }
        }

        // An update-list caller sees only the update button; every other caller has it hidden.
        if (fromUpdateList) {
            uninstallButton.setVisibility(View.GONE);
            approveButton.setVisibility(View.GONE);
            highRiskLabel.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
        }

        // For a file that no longer exists there is nothing to delete: the whole footer goes, or
        // for the Privacy type only the uninstall button.
        if (type == 2 && !new File(filePath).exists()) {
            if (showFooter) {
                findViewById(R.id.ll_footer).setVisibility(View.GONE);
            } else {
                uninstallButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sets the warning text by item kind and risk, then loads package info to fill name, icon and
     * version. Type 2 reads the archive file; type 1 reads the installed package. Any exception,
     * such as a package that is no longer installed, leaves the info null, which hides the icon
     * and version and keeps the name from the intent.
     */
    private void loadAppInfo() {
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        Drawable icon = null;
        String versionName = null;
        try {
            if (type == 2) {
                // Ransom text is checked before PUA or high privacy, so a ransom hit always gets
                // the ransom warning plus the file-removal warning.
                if (isRansom) {
                    String warning = getResources().getString(R.string.ransom_warning)
                            + " "
                            + getResources().getString(R.string.file_remove_warning);
                    highRiskLabel.setText(warning);
                } else if (ThreatLabel.isPua(virusName) || isHighPrivacy) {
                    highRiskLabel.setText(R.string.advice_scan_results_title);
                } else {
                    highRiskLabel.setText(R.string.file_remove_warning);
                }
                pi = pm.getPackageArchiveInfo(filePath,
                        PackageManager.GET_ACTIVITIES);
            } else if (type == 1) {
                if (isRansom) {
                    String warning = getResources().getString(R.string.ransom_warning)
                            + " "
                            + getResources().getString(R.string.app_remove_warning);
                    highRiskLabel.setText(warning);
                } else if (ThreatLabel.isPua(virusName) || isHighPrivacy) {
                    highRiskLabel.setText(R.string.advice_scan_results_title);
                } else {
                    highRiskLabel.setText(R.string.app_remove_warning);
                }
                pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pi == null) {
            versionName = null;
        } else {
            // For an archive, pointing sourceDir and publicSourceDir at the file lets the package
            // manager resolve label and icon from the file itself; the resolved label replaces the
            // intent's appName, which is later shown and stored when approved.
            ApplicationInfo appInfo = pi.applicationInfo;
            if (type == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appInfo.sourceDir = filePath;
                appInfo.publicSourceDir = filePath;
                appName = pm.getApplicationLabel(appInfo).toString();
            }
            versionName = pi.versionName;
            icon = pm.getApplicationIcon(appInfo);
        }

        // Name fallback order is app name, then package name, then file path.
        if (!TextUtils.isEmpty(appName)) {
            appNameView.setText(appName);
        } else if (!TextUtils.isEmpty(packageName)) {
            appNameView.setText(packageName);
        } else {
            appNameView.setText(filePath);
        }

        if (icon != null) {
            appIcon.setImageDrawable(icon);
        } else {
            appIcon.setVisibility(View.GONE);
        }

        if (versionName != null) {
            versionView.setText(versionName);
        } else {
            versionView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the privacy entry for this item and shows its items in the list; newLeakChannels is
     * computed first because the adapter's getView reads it.
     */
    private void loadLeakList() {
        newLeakChannels = parseRiskNames(newLeakBits);
        AppInfoEntry mEntry;
        if (type == 1) {
            mEntry = AppInfoEntry.create(this, packageName, appName, filePath, leakBits, AppInfoEntry.SourceType.APP.name());
        } else {
            mEntry = AppInfoEntry.create(this, packageName, appName, filePath, leakBits, AppInfoEntry.SourceType.PACKAGE.name());
        }

        // With no privacy items the adapter is cleared, leaving the list empty.
        if (mEntry.privacyItems != null) {
            privacyList.setAdapter(new LeakItemAdapter(mEntry.privacyItems, this));
            ViewUtil.fitListViewHeight(privacyList);
        } else {
            privacyList.setAdapter(null);
        }
    }

    private void refreshLeakList() {
        loadLeakList();
    }

    private void bindClickListeners() {
        /* Uninstalls the app or deletes the file. */
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    Uri uri = Uri.parse("package:" + packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    startActivity(intent);
                } else if (type == 2) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        boolean result = file.delete();
                        if ((!result) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                            if (!AppPrefs.getHasGrantPermissionForExternalStorage()) {
                                requestSdcardPermission();
                                return;
                            } else {
                                Uri treeUri = Uri.parse(AppPrefs.getExternalStorageUri());
                                if (!ViewUtil.deleteFileWithTreeUri(ScanDetailActivity.this, treeUri, filePath)) {
                                    requestSdcardPermission();
                                    return;
                                }
                            }
                        }

                        // The history entry is removed only when the item came from history and
                        // its type keeps the footer.
                        if (showFooter && "FROM ScanHistoryActivity".equals(flag)) {
                            ScanViewModelFactory.createVirusScanner(context).removeEntry(filePath);
                        }
                    }

                    // Callers named by flag get the file path back with RESULT_OK; others get no
                    // result data. This runs even when the file was already gone.
                    Intent intent = null;
                    if (flag != null && flag.equals("FROM ScanningResultActivity")) {
                        intent = new Intent(ScanDetailActivity.this, ScanningResultActivity.class);
                    }
                    if (flag != null && flag.equals("FROM AdviceUninstallResult")) {
                        intent = new Intent(ScanDetailActivity.this, AdviceUninstallResult.class);
                    }

                    if (intent != null) {
                        intent.putExtra("KEY_FILE_PATH", filePath);
                        setResult(Activity.RESULT_OK, intent);
                    }
                }
                finish();
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not from the approved list means add: type 1 needs the installed package's
                // version code and name, so an uninstalled package shows a toast and returns
                // without closing; type 2 stores the file entry.
                if (!fromApproveList) {
                    FirebaseEventTracker.getInstance(ScanDetailActivity.this).logSecurityScanTrust(appName, packageName);
                    if (type == 1) {
                        PackageManager pm = getPackageManager();
                        PackageInfo info = null;
                        try {
                            info = pm.getPackageInfo(packageName, 0);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.privacy_unable_to_add_approve, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            return;
                        }
                        ScanViewModelFactory.createScanTrustScanner(ScanDetailActivity.this)
                                .addApprovedPackage(packageName, appName, info.versionCode,
                                info.versionName, filePath, leakBits, riskFlags);
                    } else {
                        ScanViewModelFactory.createScanTrustScanner(ScanDetailActivity.this)
                                .addApprovedFile(packageName, appName,
                                filePath, leakBits, riskFlags);
                    }

                    ScanUtils.recordUsage(ScanDetailActivity.this);
                    Toast.makeText(getApplicationContext(), R.string.privacy_approve_added, Toast.LENGTH_SHORT).show();

                    // Sets the scanner entry for this path to state 0 once approved.
                    ScanViewModelFactory.createMarsScanner(ScanDetailActivity.this).setEntryState(filePath, 0);

                    if (flag != null && flag.equals("FROM AdviceUninstallResult")) {
                        Intent intent = new Intent(ScanDetailActivity.this, AdviceUninstallResult.class);
                        intent.putExtra("KEY_FILE_PATH", filePath);
                        setResult(Activity.RESULT_OK, intent);
                    }
                } else {
                    if (type == 1) {
                        ScanViewModelFactory.createScanTrustScanner(ScanDetailActivity.this)
                                .removeApprovedPackage(packageName);
                    } else {
                        ScanViewModelFactory.createScanTrustScanner(ScanDetailActivity.this)
                                .removeApprovedFile(filePath);
                    }

                    // Removing approval bumps a running count in AppPrefs; the entry state is set
                    // to 2 only when there are leak bits.
                    AppPrefs.setApproveRemovedCount((AppPrefs.getApproveRemovedCount() + 1));
                    if (!TextUtils.isEmpty(leakBits)) {
                        ScanViewModelFactory.createMarsScanner(ScanDetailActivity.this).setEntryState(filePath, 2);
                    }
                    Toast.makeText(getApplicationContext(), R.string.privacy_approve_removed, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the package name to ViewUtil to start an update flow.
                ViewUtil.launchAppUpdate(context, packageName);
            }
        });
    }

    /**
     * Request code 20 is the one onActivityResult checks; the extra tells the permission screen
     * which caller opened it.
     */
    private void requestSdcardPermission() {
        Intent intent = new Intent(this, AllowPermissionsActivity.class);
        intent.putExtra("is_source", "from_scan_detail");
        startActivityForResult(intent, 20);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            // The tree URI may come in the "uri" extra or as the result data, depending on which
            // screen answered; both paths use request code 20.
            String uriStr = resultData.getStringExtra("uri");
            if (TextUtils.isEmpty(uriStr) && resultData.getData() != null) {
                uriStr = resultData.getData().toString();
            }

            if (TextUtils.isEmpty(uriStr)) {
                return;
            }

            Uri treeUri = Uri.parse(uriStr);
            Logger.debug(TAG, "treeUri:" + treeUri.toString());
            // The permission is stored only after a delete through the tree succeeds, so a wrong
            // folder is never kept. On success the read and write grant bits of the result are
            // made persistable and the URI is saved for later deletions.
            if (ViewUtil.deleteFileWithTreeUri(ScanDetailActivity.this, treeUri, filePath)) {
                int flag = (resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                getContentResolver().takePersistableUriPermission(treeUri, flag);

                AppPrefs.setHasGrantPermissionForExternalStorage(true);
                AppPrefs.setExternalStorageUri(treeUri.toString());

                Logger.debug(TAG, "set permission grant:" + treeUri.toString());

                // This path always reports to an AdviceUninstallResult intent with RESULT_OK,
                // whatever the caller flag was.
                Intent intent = new Intent(ScanDetailActivity.this, AdviceUninstallResult.class);
                intent.putExtra("KEY_FILE_PATH", filePath);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                // On failure the user can pick a folder again; the system tree picker uses the
                // same request code 20, so its result comes back here for another try.
                new Dialog2.AlertDialogBuilder(ScanDetailActivity.this)
                        .setMessage(R.string.sdcard_delete_file_fail)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 20);
                                Toast.makeText(ScanDetailActivity.this, getResources().getString(R.string.sdcard_hint), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_scan_item_detail);
        ViewUtil.initActivity(this);
        context = this;

        // The header views are bound here and not in initViews because bindRiskState and
        // loadAppInfo use highRiskLabel and the name, icon and version views.
        riskThreshold = AppPrefs.getScanProtectLevel();
        appIcon = (ImageView) findViewById(R.id.threat_app_icon);
        appNameView = (TextView) findViewById(R.id.threat_app_name);
        versionView = (TextView) findViewById(R.id.threat_app_version);
        highRiskLabel = (TextView) findViewById(R.id.high_risk_label);

        Intent intent = getIntent();
        virusName = intent.getStringExtra("KEY_VIRUS_NAME");
        packageName = intent.getStringExtra("KEY_PACKAGE_NAME");
        appName = intent.getStringExtra("KEY_APP_NAME");
        leakBits = intent.getStringExtra("KEY_LEAK_BITS");
        historyPos = intent.getStringExtra("KEY_HISTORY_POS");
        filePath = intent.getStringExtra("KEY_FILE_PATH");
        type = intent.getIntExtra("KEY_TYPE", 0);
        virusType = intent.getStringExtra("KEY_VIRUS_TYPE");
        flag = intent.getStringExtra("KEY_FLAG");
        fromApproveList = intent.getBooleanExtra("KEY_FROM_APPROVE_LIST", false);
        fromUpdateList = intent.getBooleanExtra("KEY_FROM_UPDATE_LIST", false);
        fromHistoryList = intent.getBooleanExtra("KEY_FROM_HISTORY_LIST", false);

        newLeakBits = intent.getStringExtra("KEY_NEW_ADD_LEAK_BITS");
        newLeakLevel = intent.getIntExtra("KEY_NEW_ADD_LEAK_LEVEL", 0);

        // riskFlags must exist before the approve listener can store it.
        parseLeakInfo();
        initViews();
        bindRiskState();
        // Runs after bindRiskState, whose isRansom and isHighPrivacy choose the warning text, and
        // before the list load, which uses the appName it may replace.
        loadAppInfo();
        bindClickListeners();

        refreshLeakList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 10 and 12 are the ones onOptionsItemSelected handles; the whole group is shown
        // or hidden by onPrepareOptionsMenu.
        final SubMenu submenu = menu.addSubMenu(R.string.delete);
        submenu.add(Menu.NONE, 10, 0, R.string.delete);
        submenu.add(Menu.NONE, 12, 0, R.string.cancel);
        submenu.getItem().setIcon(R.drawable.btn_action_delete).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Logger.debug(TAG, "onOptionsItemSelected" + String.valueOf(id));

        if (item.getItemId() == 10) {
            // Deletes the history record at historyPos before closing the screen.
            ScanViewModelFactory.createScanHistoryScanner(this).deleteHistory(historyPos);
            ViewUtil.closeActivity(this);
            return true;
        }
        if (item.getItemId() == 12) {
            ViewUtil.closeActivity(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only callers that set KEY_FROM_HISTORY_LIST see the delete menu.
        menu.setGroupVisible(Menu.NONE, fromHistoryList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alert bar is only hidden here and never shown again, so it stays hidden after the
        // network is seen once.
        if (ScanUtils.isNetworkAvailable()) {
            permAlertBar.setVisibility(View.GONE);
        }

        // Overrides the label set in loadAppInfo: with level 2 and threshold 2 the new-risk text
        // is shown in grey, with level 1 and threshold 2 it is not.
        if (newLeakLevel >= riskThreshold) {
            highRiskLabel.setVisibility(View.VISIBLE);
            highRiskLabel.setText(getResources().getString(R.string.app_update_new_risk));
            highRiskLabel.setTextColor(getResources().getColor(R.color.greyscale));
        }

        if (newLeakLevel > 0) {
            updateHistoryState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows each privacy item as title and value; on normal screens it also shows a marker when
     * the item's name@value key is among the new leak channels.
     */
    private class LeakItemAdapter extends BaseAdapter {
        private final AppInfoEntry.PrivacyItem[] items;
        private final LayoutInflater inflater;

        public LeakItemAdapter(AppInfoEntry.PrivacyItem[] items, Context context) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the item; no caller in this class uses it.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppInfoEntry.PrivacyItem item = items[position];

            if (convertView == null) {
                // Rows are inflated without a parent because the list attaches them; recycled rows
                // are reused and their texts overwritten below.
                convertView = inflater.inflate(R.layout.simple_title_content_list_item, null);
            }

            TextView titleView = (TextView) convertView.findViewById(R.id.list_item_title);
            TextView contentView = (TextView) convertView.findViewById(R.id.list_item_content);
            ImageView mArrow = (ImageView) convertView.findViewById(R.id.iv_update_warning);

            // Key format matches the part before "#" that containsLeakBit compares.
            String key = item.name + "@" + item.value;
            if (!fromApproveList) {
                boolean isNew = containsLeakBit(key, newLeakChannels);
                mArrow.setVisibility(isNew ? View.VISIBLE : View.GONE);
            }

            titleView.setText(item.name);
            contentView.setText(item.value);
            return convertView;
        }
    }

}
