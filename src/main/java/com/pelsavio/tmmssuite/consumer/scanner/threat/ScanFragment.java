/*
 * Builds the threat-scan settings screen, which has a three-step protection level selector,
 * real-time scan and memory-card scan switches, and status rows for the install blocker, the
 * trusted-app list and the package installer. Views are looked up and wired in onActivityCreated.
 * Each onResume then re-reads ScanSettings and AppPrefs and repaints the screen through
 * updateLevelSelection and refreshStatus. Choosing a level stores it, notifies the host activity
 * through OnStatusChangedListener and, on a background thread, moves trusted apps whose risk is at
 * or above that level back into the scan results. Two static flags follow a storage-permission
 * request across leaving and returning to the screen, so setSdcardSwitchState and onResume can
 * turn the memory-card switch back off when the permission was not granted.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.antimalware.result.MarsResultDetail;
import com.pelsavio.tmmssuite.antimalware.scan.ScanResult2;
import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.repository.PrivacyRepository;
import com.pelsavio.tmmssuite.antimalware.scandata.scandb.repository.PrivacyApprovedEntity;
import com.pelsavio.tmmssuite.antimalware.ui.PkgInstallerActivity;
import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.scanner.gpblocker.StartPreInstallActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanTrustViewModel;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.CheckBoxRow;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement OnStatusChangedListener, which onAttach enforces. The
 * memory-card option row also casts the activity to ThreatScannerMain to open its dialog.
 */
public class ScanFragment extends Fragment
        implements View.OnClickListener {

    private static final String TAG = LogTagUtil.getLogTag(ScanFragment.class);
    /**
     * Re-read from AppPrefs in every onResume just before refreshStatus runs, so it reflects the
     * stored value as of the last resume.
     */
    boolean vpnIncompatible = false;
    /**
     * Indices 0, 1 and 2 correspond to protection flags 1, 2 and 3; both updateLevelSelection and
     * the level click handler translate between the two on that basis.
     */
    private ImageView[] levelIcons;
    private TextView[] levelLabels;
    private TextView scanLevelDescription;

    private CheckBox sdcardSwitch = null;
    private RelativeLayout sdcardSwitchLayout = null;
    private CheckBox realtimeScanSwitch = null;
    private RelativeLayout realtimeScanLayout = null;
    private TextView realtimeScanDesc = null;

    // sdcard scan option: all files or APK files only
    private LinearLayout sdcardOptionLayout = null;
    private TextView sdcardOptionDesc = null;
    private TextView sdcardSwitchDesc = null;

    private TextView trustAppPrimary = null;
    private TextView trustAppSecondary = null;
    /**
     * context holds the host activity, assigned in onAttach and again in onCreate; appContext is
     * the application context, set in onActivityCreated and used to initialise AppPrefs inside the
     * real-time switch listener.
     */
    private Context context, appContext = null;

    private View warningIcon;

    private ImageView pkgWarningIcon = null;
    private TextView pkgInstallDesc = null;

    private OnStatusChangedListener listener = null;

    /**
     * Size of the latest trust list delivered by the LiveData observer; it stays 0 until the first
     * delivery, and onClick opens the trust list only while it is above zero.
     */
    private int trustedCount = 0;

    private ScanTrustViewModel trustViewModel;

    /**
     * Static, so it is shared by every instance of this fragment; once set by the memory-card
     * switch, a second check does not ask for storage again until onCreate, setSdcardSwitchState
     * or onResume clears it.
     */
    private static boolean storagePermissionRequested = false;
    /**
     * Set when the permission flow leaves the screen, so the next onResume checks the outcome once
     * and unchecks the switch if storage access is still missing.
     */
    private static boolean pendingStoragePermission = false;


    // Container Activity must implement this interface
    public interface OnStatusChangedListener {
        /**
         * Called after the protection level really changes and after every real-time switch
         * toggle.
         */
        public void onStatusChanged();
    }


    /**
     * A value of true only clears the request flag and leaves the switch as it is; false unchecks
     * the switch, which runs its change listener and stores the off state.
     */
    public void setSdcardSwitchState(Activity activity, boolean statusNew) {
        if (isDetached()) {
            return;
        }
        // Clearing the flag here lets the next time the switch is checked ask for the permission
        // again.
        storagePermissionRequested = false;
        if (statusNew == false) {
            // Falls back to the passed activity when initViews has not yet filled the field.
            if (sdcardSwitch == null) {
                sdcardSwitch = (CheckBox) activity.findViewById(R.id.cb_sdcard_switch);
            }

            if (null != sdcardSwitch) {
                sdcardSwitch.setChecked(false);
            } else {
                // Without a view to uncheck, the outcome is left pending for onResume to act on.
                pendingStoragePermission = true;
            }

        }
    }


    /**
     * Picks the string by count. For example, 0 gives the plain "nothing" text, 1 formats the
     * singular text with 1, and 5 formats the plural text with 5; any other value, negative ones
     * included, also uses the plural text.
     */
    private String pickCountText(int nothingRes, int singularRes, int pluralRes, int count) {
        if (count == 0) {
            return context.getResources().getString(nothingRes);
        } else if (count == 1) {
            return String.format(context.getResources().getString(singularRes), count);
        } else {
            return String.format(context.getResources().getString(pluralRes), count);
        }
    }

    /**
     * Runs on the shared background executor, so the trust list and counters change after the
     * click handler has returned.
     */
    private void reportTrustedRisks(final int level) {
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A repository is created for each run on the worker thread and stores the rebuilt
                // results below.
                final PrivacyRepository marsScanner = ScanViewModelFactory.createMarsScanner(getActivity());
                //find the risks >= level in trust list
                final List<PrivacyApprovedEntity> trustList = trustViewModel.getTrustSnapshot();
                if (trustList != null) {
                    for (int i = 0; i < trustList.size(); i++) {
                        PrivacyApprovedEntity app = trustList.get(i);
                        int riskLevel = app.getRiskLevel();
                        final String path = app.getPath();
                        Logger.debug(TAG, "remove from trust list:" + path + ";" + riskLevel + ";" + level);
                        // Entries at or above the chosen level are taken out of the trust list.
                        // For example, with level 2, entries of risk 1, 2 and 3 keep only the
                        // first as trusted.
                        if (riskLevel >= level) {
                            trustViewModel.deleteTrust(path);

                            // The rebuilt result copies identity and detection details from the
                            // trust entry and is marked untrusted, so it is saved as an ordinary
                            // finding.
                            ScanResult2 gpResult = new ScanResult2();
                            gpResult.path = path;
                            gpResult.name = app.getName();
                            gpResult.type = app.getType();
                            gpResult.trusted = false;

                            gpResult.detail = new MarsResultDetail();
                            gpResult.detail.pkgName = app.getPkgName();
                            gpResult.detail.virusName = app.getVirusName();
                            gpResult.detail.category = app.getCategory();
                            gpResult.detail.riskLevel = riskLevel;


                            // increase the risk count
                            int scanTotalRisks = AppPrefs.getScanTotalRisks();
                            scanTotalRisks += 1;
                            AppPrefs.setScanTotalRisks(scanTotalRisks);

                            // The tier counter is chosen by the selected level, not by the entry's
                            // own risk. For example, with level 1, releasing entries of risk 2 and
                            // 3 adds 2 to the low counter.
                            if (level == 3) {
                                int highRisk = AppPrefs.getScanHighRisks() + 1;
                                AppPrefs.setScanHighRisks(highRisk);
                            } else if (level == 2) {
                                int mediumRisk = AppPrefs.getScanMediumRisks() + 1;
                                AppPrefs.setScanMediumRisks(mediumRisk);
                            } else if (level == 1) {
                                int lowRisk = AppPrefs.getScanLowRisks() + 1;
                                AppPrefs.setScanLowRisks(lowRisk);
                            }
                            marsScanner.saveScanResult(gpResult);
                        }
                    }
                }
            }
        });
    }


    /**
     * Maps flag 1, 2 and 3 to icon index 0, 1 and 2. Any other flag, such as 0, highlights index 0
     * too, while updateLevelDescription shows the off text for it.
     */
    private void updateLevelSelection(int flag) {

        int protectLevel;
        switch (flag) {
            case 1:
                protectLevel = 0;
                break;
            case 2:
                protectLevel = 1;
                break;
            case 3:
                protectLevel = 2;
                break;
            default:
                protectLevel = 0;
                break;
        }

        // Exactly one icon and label are shown as selected, and the description text is updated
        // only in the iteration that matches.
        for (int i = 0; i < 3; i++) {
            if (protectLevel == i) {
                levelIcons[i].setBackgroundResource(R.drawable.btn_level_control_drag);
                levelLabels[i].setTypeface(null, Typeface.BOLD);
                updateLevelDescription(flag);
            } else {
                levelIcons[i].setBackgroundResource(R.drawable.btn_level_control_unselected);
                levelLabels[i].setTypeface(null, Typeface.NORMAL);
            }

        }
    }

    /**
     * Flags 1 to 3 choose the matching installer description; any other value falls back to the
     * off string.
     */
    private void updateLevelDescription(int flag) {
        int descResource;
        switch (flag) {
            case 1:
                descResource = R.string.pkgInstaller_info_maximum;
                break;
            case 2:
                descResource = R.string.pkgInstaller_info_medium;
                break;
            case 3:
                descResource = R.string.pkgInstaller_info_low;
                break;
            default:
                descResource = R.string.off;
                break;
        }
        // Clears any background drawable on the description before the new text is set.
        scanLevelDescription.setBackgroundDrawable(null);
        scanLevelDescription.setText(descResource);
    }

    /**
     * Needs the fragment's view and the levelIcons array, so it must run after initViews, as
     * onActivityCreated does.
     */
    private void bindClickListeners() {
        getView().findViewById(R.id.ly_gpblocker).setOnClickListener(this);
        getView().findViewById(R.id.ll_trust_app).setOnClickListener(this);
        getView().findViewById(R.id.ll_pkg_install).setOnClickListener(this);

        for (int i = 0; i < 3; i++) {
            // Each icon gets its own listener, which works out the chosen level by comparing the
            // clicked view's id with the three icons.
            levelIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int flag;
                    // Before releasing trusted items, the total risk count is reset to the stored
                    // count of the chosen tier: low for flag 1, medium for flag 2 and high for
                    // flag 3.
                    if (v.getId() == levelIcons[0].getId()) {
                        flag = 1;
                        int lowRisk = AppPrefs.getScanLowRisks();
                        AppPrefs.setScanTotalRisks(lowRisk);
                    } else if (v.getId() == levelIcons[1].getId()) {
                        flag = 2;
                        int mediumRisk = AppPrefs.getScanMediumRisks();
                        AppPrefs.setScanTotalRisks(mediumRisk);
                    } else {
                        flag = 3;
                        int highRisk = AppPrefs.getScanHighRisks();
                        AppPrefs.setScanTotalRisks(highRisk);
                    }

                    // The previous level is read before anything is stored, so the comparison
                    // below detects a real change.
                    int oldFlag = AppPrefs.getScanProtectLevel();

                    updateLevelSelection(flag);
                    // Runs on every click, even when the level is unchanged. Since it is
                    // asynchronous, the debug log below may print before the background task has
                    // added its counts.
                    reportTrustedRisks(flag);
                    Logger.debug(TAG, "total risks:" + AppPrefs.getScanTotalRisks() + ";" + AppPrefs.getScanHighRisks() + ";" + AppPrefs.getScanMediumRisks() + ";" + AppPrefs.getScanLowRisks());

                    // The level is stored and the host notified only when it differs from the
                    // saved one, so repeated taps on the same level don't notify the host.
                    if (oldFlag != flag) {
                        AppPrefs.setScanProtectLevel(flag);

                        listener.onStatusChanged();

                    }
                    Logger.debug(TAG, "protect level:" + oldFlag + ";" + AppPrefs.getScanProtectLevel());
                }
            });
        }

    }

    private void initViews() {
        // Array order is fixed and other methods depend on it: index 0 is the maximum icon, 1 the
        // medium and 2 the low. Labels are assigned in reverse level order to match. Views are
        // looked up in the activity, so this must run after the fragment's view is attached, which
        // is why it is called from onActivityCreated.
        levelIcons = new ImageView[3];
        levelIcons[0] = (ImageView) getActivity().findViewById(R.id.safe_surf_image_maxium);
        levelIcons[1] = (ImageView) getActivity().findViewById(R.id.safe_surf_image_medium);
        levelIcons[2] = (ImageView) getActivity().findViewById(R.id.safe_surf_image_low);
        levelLabels = new TextView[3];
        levelLabels[0] = (TextView) getActivity().findViewById(R.id.safe_surf_level_0);
        levelLabels[0].setText(R.string.level_2);
        levelLabels[1] = (TextView) getActivity().findViewById(R.id.safe_surf_level_1);
        levelLabels[1].setText(R.string.level_1);

        levelLabels[2] = (TextView) getActivity().findViewById(R.id.safe_surf_level_2);
        levelLabels[2].setText(R.string.level_0);

        scanLevelDescription = (TextView) getActivity().findViewById(R.id.scan_level_description);

        // Looked up through the activity, so these views must already be attached when this runs.
        realtimeScanSwitch = (CheckBox) getActivity().findViewById(R.id.cb_realtimescan);
        realtimeScanLayout = (RelativeLayout) getActivity().findViewById(R.id.ly_realtimescan);
        realtimeScanDesc = (TextView) getActivity().findViewById(R.id.tv_relatimescan_desc);

        sdcardSwitch = (CheckBox) getActivity().findViewById(R.id.cb_sdcard_switch);
        sdcardSwitchLayout = (RelativeLayout) getActivity().findViewById(R.id.ly_sdcard_switch);
        sdcardOptionLayout = (LinearLayout) getActivity().findViewById(R.id.ll_sdcard_option);
        sdcardOptionDesc = (TextView) getActivity().findViewById(R.id.sdcard_option_des);
        sdcardSwitchDesc = (TextView) getActivity().findViewById(R.id.tv_sdcard_switch_desc);
        warningIcon = getActivity().findViewById(R.id.img_warning);

        // The stored state is applied before the change listener is attached, so setting it does
        // not run the listener.
        realtimeScanSwitch.setChecked(ScanSettings.getInstance().getSetting(ScanSettings.rtScan));

        trustAppPrimary = (TextView) getActivity().findViewById(R.id.tv_trust_app_primary);
        trustAppSecondary = (TextView) getActivity().findViewById(R.id.tv_trust_app_secondary);

        pkgWarningIcon = (ImageView) getActivity().findViewById(R.id.iv_pkg_warning);
        pkgInstallDesc = (TextView) getActivity().findViewById(R.id.tv_pkg_install_desc);


        Logger.debug("PLUG_TMMS_ScanFragment", "ScanFragment onCreateView, ScanSettings.KeyRtScan " + ScanSettings.getInstance().getSetting(ScanSettings.rtScan));
        (new CheckBoxRow(realtimeScanLayout, realtimeScanSwitch)).bindToggle();

        realtimeScanSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        Logger.debug("PLUG_TMMS_ScanFragment", "RT Scan state change. state: " + isChecked);
                        // Stores the new state first, then rewrites the description to match it.
                        ScanSettings.getInstance().putSetting(ScanSettings.rtScan, isChecked);

                        Logger.debug("PLUG_TMMS_ScanFragment", "After setting, ScanSetting.KeyRtScan state: " + ScanSettings.getInstance().getSetting(ScanSettings.rtScan));

                        int pid = android.os.Process.myPid();
                        Logger.debug("PLUG_TMMS_ScanFragment", "ScanFragment process: " + pid);

                        if (isChecked) {

                            // AppPrefs is initialised with the application context before the
                            // real-time risk count is read.
                            AppPrefs.init(appContext);
                            String secondLineStr = pickCountText(R.string.realtime_scan_result_zero, R.string.realtime_scan_result_singular, R.string.realtime_scan_result_plural, AppPrefs.getScanRealTimeRisks());

                            realtimeScanDesc
                                    .setText(secondLineStr);
                            realtimeScanDesc.setTextColor(getResources().getColor(R.color.darthgrey));
                        } else {
                            realtimeScanDesc.setText(R.string.disabled);
                            realtimeScanDesc.setTextColor(getResources().getColor(R.color.status_orange));
                        }

                        // The host is told of the change before the status rows are repainted.
                        listener.onStatusChanged();

                        refreshStatus();

                    }
                });


        // Check whether RT Scan setting is on
        if (ScanSettings.getInstance().getSetting(ScanSettings.rtScan)) {

            // Same description logic as the switch listener and onResume, applied to the initial
            // state.
            AppPrefs.init(appContext);
            String secondLineStr = pickCountText(R.string.realtime_scan_result_zero, R.string.realtime_scan_result_singular, R.string.realtime_scan_result_plural, AppPrefs.getScanRealTimeRisks());
            realtimeScanDesc.setText(secondLineStr);
            realtimeScanDesc.setTextColor(getResources().getColor(R.color.darthgrey));
        } else {
            realtimeScanDesc.setText(R.string.disabled);
            realtimeScanDesc.setTextColor(getResources().getColor(R.color.status_orange));
        }


        boolean permissionAccessStorage = PermissionUtil.hasPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the stored memory-card setting is forced off before the
        // switch reads it below, so the switch starts unchecked with the warning icon shown.
        if (!permissionAccessStorage) {
            //force change to off state
            ScanSettings.getInstance().putSetting(ScanSettings.sdcardSwitch, false);
            warningIcon.setVisibility(View.VISIBLE);
        }


        // Set before the listener is attached so the initial state does not run it.
        sdcardSwitch.setChecked(ScanSettings.getInstance().getSetting(ScanSettings.sdcardSwitch));
        (new CheckBoxRow(sdcardSwitchLayout, sdcardSwitch)).bindToggle();
        // The option row is shown only while memory-card scanning is on.
        sdcardOptionLayout.setVisibility(ScanSettings.getInstance().getSetting(ScanSettings.sdcardSwitch) ? View.VISIBLE : View.GONE);
        sdcardSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {


                        // The setting is stored before the permission is checked, so it records
                        // the user's choice even when storage access is missing.
                        ScanSettings.getInstance().putSetting(ScanSettings.sdcardSwitch, isChecked);

                        boolean permissionAccessStorage = PermissionUtil.hasPermission(ScanFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (isChecked) {

                            sdcardOptionLayout.setVisibility(View.VISIBLE);

                            sdcardSwitchDesc.setText(getString(R.string.sdcard_switch_on_desc_text));

                            // The warning icon stays hidden while the switch is on, even when the
                            // permission is still missing.
                            warningIcon.setVisibility(View.GONE);

                            // ask for the storage permission only once until it is reset
                            if (!permissionAccessStorage && !storagePermissionRequested) {
                                storagePermissionRequested = true;
                                // The flagged path opens the permission explanation screen and
                                // sets the pending flag, so onResume can revert the switch. The
                                // other path asks the system with request code 100 without setting
                                // that flag, so reverting there depends on setSdcardSwitchState
                                // being called with false.
                                if (AppPrefs.isPermissionFlagged(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    pendingStoragePermission = true;
                                    Intent i = new Intent(getActivity(), AllowPermissionsActivity.class);
                                    i.putExtra("is_source", "from_memory_card");
                                    startActivity(i);
                                } else {
                                    ArrayList<String> permissions = new ArrayList<String>();
                                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    PermissionUtil.requestPermissions(ScanFragment.this.getActivity(), permissions.toArray(new String[permissions.size()]), 100);
                                }
                            }

                        } else {
                            // When switched off, the description depends on the permission: the
                            // normal off text if granted, otherwise the tip to allow storage
                            // access, with the warning icon shown.
                            sdcardOptionLayout.setVisibility(View.GONE);
                            if (permissionAccessStorage) {
                                sdcardSwitchDesc.setText(getString(R.string.sdcard_switch_off_desc_text));
                                warningIcon.setVisibility(View.GONE);
                            } else {
                                sdcardSwitchDesc.setText(R.string.allow_storage_permission_tip);
                                warningIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        // The initial description uses the same rules as the switch listener, based on the stored
        // setting and the permission read above.
        if (ScanSettings.getInstance().getSetting(ScanSettings.sdcardSwitch)) {
            sdcardSwitchDesc.setText(getString(R.string.sdcard_switch_on_desc_text));
        } else {
            if (permissionAccessStorage) {
                sdcardSwitchDesc.setText(getString(R.string.sdcard_switch_off_desc_text));
            } else {
                sdcardSwitchDesc.setText(R.string.allow_storage_permission_tip);
            }
        }

        sdcardOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 10110: sdcard scan option dialog
                ((ThreatScannerMain) getActivity())
                        .showDialogById(10110);
            }
        });

        // 1: scan all files on the sdcard
        if (1 == ScanSettings.getInstance().getSetting(ScanSettings.sdcardOption)) {
            sdcardOptionDesc.setText(getString(R.string.sdcard_all_scan));
        } else {
            sdcardOptionDesc.setText(getString(R.string.sdcard_apk_scan));
        }
    }

    /**
     * Without storage permission, this follows the same two paths as the memory-card switch,
     * either the explanation screen or a system request with code 100, but sets neither static
     * flag. With permission, it opens the package installer screen.
     */
    private void onPkgInstallClick() {
        if (!PermissionUtil.hasPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (AppPrefs.isPermissionFlagged(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Intent i = new Intent(getActivity(), AllowPermissionsActivity.class);
                i.putExtra("is_source", "from_memory_card");
                startActivity(i);
            } else {
                ArrayList<String> permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                PermissionUtil.requestPermissions(this.getActivity(), permissions.toArray(new String[permissions.size()]), 100);
            }
        } else {
            Intent i = new Intent(context, PkgInstallerActivity.class);
            getActivity().startActivity(i);
        }
    }

    // Status Refreshment
    private void refreshStatus() {

        // Views are looked up from getView on every call, so this needs the fragment's view to
        // exist. It is called from the trust-list observer, from onResume and from the real-time
        // switch listener.
        View gpBlockerRow = getView().findViewById(R.id.ly_gpblocker);
        TextView gpBlcokerTitle = (TextView) getView().findViewById(R.id.tv_gpblcoker_primary);
        TextView gpBlockerStatus = (TextView) getView().findViewById(R.id.tv_gpblocker_secondary);


        View trustAppRow = getView().findViewById(R.id.ll_trust_app);
        TextView trustAppTitle = (TextView) getView().findViewById(R.id.tv_trust_app_primary);
        TextView trustAppStatus = (TextView) getView().findViewById(R.id.tv_trust_app_secondary);

        View pkgInstallerRow = getView().findViewById(R.id.ll_pkg_install);
        TextView pkgInstallerTitle = (TextView) getView().findViewById(R.id.tv_pkg_install);

        // When isLicenseValid returns true, the trust and installer rows are disabled and show the
        // premium-expired text; ProviderConfig.isCESSP2 chooses which variant of that text is
        // used.
        if (LicenseFacade.isLicenseValid(getActivity())) {
            trustAppRow.setEnabled(false);
            trustAppTitle.setTextColor(getResources().getColor(R.color.text_minor));
            trustAppStatus.setText(ProviderConfig.isCESSP2() ? R.string.premium_expired4cessp : R.string.premium_expired);
            trustAppStatus.setTextColor(getResources().getColor(R.color.orange));


            pkgInstallerRow.setEnabled(false);
            // update UI with disabled color.
            pkgWarningIcon.setVisibility(View.GONE);
            pkgInstallerTitle.setTextColor(getResources().getColor(R.color.text_minor));
            pkgInstallDesc.setText(ProviderConfig.isCESSP2() ? R.string.premium_expired4cessp : R.string.premium_expired);
            pkgInstallDesc.setTextColor(getResources().getColor(R.color.orange));
        } else {
            trustAppRow.setEnabled(true);
            trustAppTitle.setTextColor(getResources().getColor(R.color.text_major));
            // The trusted count is formatted with the singular or plural string through ViewUtil.
            trustAppStatus.setText(ViewUtil.formatCount(context, R.string.risks_trusted_singular, R.string.risks_trusted_non_singular, trustedCount));
            trustAppStatus.setTextColor(getResources().getColor(R.color.text_major));

            // update UI with enabled color.
            pkgInstallerRow.setEnabled(true);

            // The installer row needs storage permission. Without it, the warning icon and
            // no-permission text are shown; with it, the enabled or disabled state comes from
            // PackageUtils.
            if (PermissionUtil.hasPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                pkgWarningIcon.setVisibility(View.GONE);
                if (PackageUtils.isEnabled()) {
                    pkgInstallerTitle.setTextColor(getResources().getColor(R.color.text_major));
                    pkgInstallDesc.setText(R.string.enabled);
                    pkgInstallDesc.setTextColor(getResources().getColor(R.color.text_major));
                } else {
                    pkgInstallerTitle.setTextColor(getResources().getColor(R.color.text_minor));
                    pkgInstallDesc.setText(R.string.disabled);
                    pkgInstallDesc.setTextColor(getResources().getColor(R.color.text_minor));
                }
            } else {
                pkgWarningIcon.setVisibility(View.VISIBLE);
                pkgInstallerTitle.setTextColor(getResources().getColor(R.color.text_minor));
                pkgInstallDesc.setText(R.string.pkgInstaller_no_permission);
                pkgInstallDesc.setTextColor(getResources().getColor(R.color.text_minor));
            }
        }

        // Below Jelly Bean the install-blocker row is hidden entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            gpBlockerRow.setVisibility(View.GONE);

        } else if (LicenseFacade.isLicenseValid(getActivity()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {

            int disabled = R.string.disabled;

            // The row is disabled here so it cannot be tapped while it shows a non-active status.
            gpBlockerRow.setEnabled(false);
            gpBlcokerTitle.setTextColor(getResources().getColor(R.color.text_minor));
            if (LicenseFacade.isLicenseValid(getActivity())) {
                gpBlockerStatus.setText(ProviderConfig.isCESSP2() ? R.string.premium_expired4cessp
                        : R.string.premium_expired);
                gpBlockerStatus.setTextColor(getResources().getColor(R.color.orange));
            } else {
                disabled = vpnIncompatible ? R.string.gp_blocker_vpn_incompatible_des : disabled;
                gpBlockerStatus.setText(disabled);
                gpBlockerStatus.setTextColor(getResources().getColor(R.color.text_minor));
            }

        } else {
            gpBlockerRow.setEnabled(true);
            gpBlcokerTitle.setTextColor(getResources().getColor(R.color.text_major));
            gpBlockerStatus.setTextColor(getResources().getColor(R.color.text_major));
            // Shown as enabled only when the stored switch is on and access is granted: above
            // Nougat both access checks must pass, at or below Nougat only hasGpBlockerAccess. For
            // example, on API 26 with the switch on but the second check failing, the row shows
            // disabled.
            if (AppPrefs.getPreInstallSwitchStatus() && (
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && PermissionUtil.hasGpBlockerAccess() && PermissionUtil.hasGpBlockerAccessAboveNougat(context))
                            || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && PermissionUtil.hasGpBlockerAccess()))) {
                gpBlcokerTitle.setTextColor(getResources().getColor(R.color.text_major));
                gpBlockerStatus.setTextColor(getResources().getColor(R.color.text_major));
                gpBlockerStatus.setText(R.string.enabled);
            } else {
                gpBlcokerTitle.setTextColor(getResources().getColor(R.color.text_minor));
                gpBlockerStatus.setTextColor(getResources().getColor(R.color.text_minor));
                gpBlockerStatus.setText(R.string.disabled);
            }
        }
    }

    /**
     * Returns without doing anything when the fragment is not added or is detached, so it can be
     * called from outside at any time; it uses the same option-to-text mapping as initViews.
     */
    public void refreshSdcardOption() {
        if (!isAdded() || isDetached()) {
            return;
        }
        // 1: scan all files on the sdcard
        if (1 == ScanSettings.getInstance().getSetting(ScanSettings.sdcardOption)) {
            sdcardOptionDesc.setText(getString(R.string.sdcard_all_scan));
        } else {
            sdcardOptionDesc.setText(getString(R.string.sdcard_apk_scan));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");
        // appContext must be set before AppPrefs.init and initViews, since the real-time branch in
        // initViews initialises AppPrefs with it.
        appContext = getActivity().getApplicationContext();

        AppPrefs.init(appContext);

        // initViews fills levelIcons before bindClickListeners attaches handlers to them.
        initViews();

        bindClickListeners();

        // The observer is tied to this fragment's lifecycle. Each new list updates trustedCount
        // and repaints the rows; the view model must also exist before any level click, because
        // reportTrustedRisks reads its snapshot.
        trustViewModel = ScanViewModelFactory.createScanTrustViewModel(getActivity());
        trustViewModel.getTrustList().observe(this, new Observer<List<PrivacyApprovedEntity>>() {
            @Override
            public void onChanged(@Nullable List<PrivacyApprovedEntity> privacyApprovedEntities) {
                trustedCount = privacyApprovedEntities.size();

                refreshStatus();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.debug(TAG, "call onAttach");
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, with a message that names
            // the activity.
            listener = (OnStatusChangedListener) activity;
            context = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStatusChangedListener");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ly_gpblocker) {
            Intent intent = new Intent(getActivity(), StartPreInstallActivity.class);
            getActivity().startActivity(intent);
        }

        if (id == R.id.ll_trust_app) {
            if (trustedCount > 0) {
                Intent intent = new Intent(context, TrustAppListActivity.class);
                getActivity().startActivity(intent);
            }
        }

        if (id == R.id.ll_pkg_install) {
            onPkgInstallClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate called");

        // Both static flags are reset each time a new instance is created. Because the instance is
        // retained, onCreate does not run again on configuration changes, so the flags survive
        // those.
        storagePermissionRequested = false;
        pendingStoragePermission = false;

        context = getActivity();

        super.onCreate(savedInstanceState);
        // Keeps this instance, and its fields, across activity recreation such as rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager adds it, and
        // initViews later finds its children through the activity.
        View rootView = inflater.inflate(R.layout.threat_scan, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Logger.debug(TAG, "call onDestroy");

    }

    @Override
    public void onDetach() {

        super.onDetach();
        Logger.debug(TAG, "call onDetach");

    }

    @Override
    public void onResume() {

        super.onResume();
        // Restores the selected level from the stored flag each time the screen returns.
        int flag = AppPrefs.getScanProtectLevel();
        updateLevelSelection(flag);

        Logger.debug(TAG, "onResume, malware number: " + AppPrefs.getScanRealTimeRisks());
        if (ScanSettings.getInstance().getSetting(ScanSettings.rtScan)) {
            String secondLineStr = pickCountText(R.string.realtime_scan_result_zero, R.string.realtime_scan_result_singular, R.string.realtime_scan_result_plural, AppPrefs.getScanRealTimeRisks());
            realtimeScanDesc.setText(secondLineStr);
            realtimeScanDesc.setTextColor(getResources().getColor(R.color.darthgrey));
        } else {
            realtimeScanDesc.setText(R.string.disabled);
            realtimeScanDesc.setTextColor(getResources().getColor(R.color.status_orange));
        }
        // AppPrefs is initialised with the activity before the VPN flag is read, and refreshStatus
        // runs after that read, so the install-blocker row uses the fresh value.
        AppPrefs.init(getActivity());
        vpnIncompatible = AppPrefs.isGpBlockerVpnIncompatible();
        refreshStatus();

        //if Storage Permission is requested and user rejected it, we set it toggle off too.
        boolean storagePermission = PermissionUtil.hasPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Acts only once per pending request: the flag is cleared whether or not the permission
        // was granted.
        if (sdcardSwitch.isChecked() && pendingStoragePermission) {
            pendingStoragePermission = false;
            if (!storagePermission) {
                storagePermissionRequested = false;
                // Unchecking runs the memory-card listener, which stores the off setting, hides
                // the options and shows the allow-storage tip with the warning icon.
                sdcardSwitch.setChecked(false);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No extra state is written to the bundle; the retained instance keeps its fields instead.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();
    }
}
