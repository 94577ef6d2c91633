/*
 * Hosts the threat scanner screen, placing a status fragment and a setting fragment into the
 * layout and routing events between them. Launch extras set two static flags, updateOnStart and
 * showScanResult, and on resume the first makes the setting fragment show its update tab. Two
 * numbered dialogs let the user pick the storage scan option or the update schedule interval. Each
 * writes the choice to ScanSettings and then starts the matching tab in the setting fragment. Back
 * and home presses cancel an update that UpdateFragment reports as running, and a permission
 * result for request code 100 sets the scan fragment's storage switch.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.uicomponent.Dialog2.AlertDialogBuilder;

public class ThreatScannerMain extends TrackedMenuActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        ScanFragment.OnStatusChangedListener {

    private static final String TAG = LogTagUtil
            .makeLogTag(ThreatScannerMain.class);


    private boolean realtimeEnabled;
    /**
     * Static, so the value is shared by every instance and outlives this one; onCreate resets it
     * and then reads the launch extra, and onResume checks it.
     */
    public static boolean updateOnStart = false;
    public static boolean showScanResult = true;

    @Override
    @SuppressLint("NewApi")
    public void onStatusChanged() {
        // Forwards the scan fragment's status change to the status fragment; the cast and call
        // assume a fragment with this id was added, as onCreate does on a fresh start.
        StatusFragment statusFragment = (StatusFragment) getSupportFragmentManager()
                .findFragmentById(R.id.threat_status_fragment);
        statusFragment.onStatusChanged();

    }

    public void showDialogById(int dialogId){
        showDialog(dialogId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.threat_scanner_main);
        getSupportActionBar().setTitle(R.string.premium_security_scanner);
        Intent newintent = new Intent();
        Intent i = getIntent();
        // Both flags are reset before the saved-state check, so a recreated activity keeps the
        // defaults (false and true) rather than the values from the launch intent.
        updateOnStart = false;
        showScanResult = true;
        realtimeEnabled = ScanSettings.getInstance()
                                      .get(ScanSettings.rtScan);

        // On recreation the fragment manager restores the fragments it already holds, so adding
        // them again here would create duplicates.
        if (savedInstanceState != null) {
            return;
        }
        updateOnStart = i.getBooleanExtra("updateOnStart", false);
        showScanResult = i.getBooleanExtra("scanResult", true);
        
        StatusFragment statusFragment = new StatusFragment();
        SettingFragment settingFragemnt = new SettingFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.threat_status_fragment, statusFragment)
                    .add(R.id.threat_setting_fragment, settingFragemnt).commit();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialogBuilder builder;
        switch (id) {
            case 10110:
                //show start storage dialog
                builder = new AlertDialogBuilder(this);

                builder.setTitle(R.string.sdcard_option);
                String[] sDCardOptions = {getString(R.string.sdcard_all_scan), getString(R.string.sdcard_apk_scan)};
                // The stored option is 1-based while the list index is 0-based: a stored 2 checks
                // the second entry, and tapping the first entry (index 0) stores 1.
                builder.setSingleChoiceItems(sDCardOptions, ScanSettings.getInstance().get(
                        ScanSettings.sdcardOption).intValue() - 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ScanSettings.getInstance().set(
                                ScanSettings.sdcardOption, id + 1);
                        dialog.dismiss();
                        SettingFragment settingFragemnt = (SettingFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.threat_setting_fragment);
                        // The setting fragment is looked up by id and assumed present; its scan
                        // tab is started right after the option is saved.
                        settingFragemnt.startScanTab();
                    }
                });
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                return builder.create();
            case 10111:
                //show update dialog
                builder = new AlertDialogBuilder(this);
                builder.setTitle(R.string.day_prompt);
                String[] items = {getString(R.string.interval_1), getString(R.string.interval_2), getString(R.string.interval_3)};
                int checkItem = 0;
                int interval = UpdatePatternService.getScheduleInterval();
                // Maps the stored interval to a list index: 1, 7 and 30 check entries 0, 1 and 2,
                // and any other value leaves the first entry checked.
                if (interval == 1) {
                    checkItem = 0;
                } else if (interval == 7) {
                    checkItem = 1;
                } else if (interval == 30) {
                    checkItem = 2;
                }

                builder.setSingleChoiceItems(items, checkItem, new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        int intervalSetValue = 0;
                        // Reverse of the mapping above: index 1 stores 7, for example, and an
                        // index outside 0 to 2 stores 0.
                        switch (which) {
                            case 0:
                                intervalSetValue = 1;
                                break;
                            case 1:
                                intervalSetValue = 7;
                                break;
                            case 2:
                                intervalSetValue = 30;
                                break;
                            default:
                                break;
                        }

                        ScanSettings.getInstance().set(
                                ScanSettings.updateInterval, intervalSetValue);
                        dialog.dismiss();

                        SettingFragment settingFragemnt = (SettingFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.threat_setting_fragment);
                        settingFragemnt.startUpdateTab();

                        // AppPrefs is initialised with the application context before the schedule
                        // start date is written.
                        AppPrefs.init(getApplicationContext());
                        AppPrefs.setScheduleStartDate(UpdatePatternAgent.getCurrentDate());
                    }

                });
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                return builder.create();
        }
        // Any other id yields no dialog.
        return null;
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "Virus On destory");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when UpdateFragment.updating is set and UpdatePatternService.updateInProgress is
        // not, the back key cancels the update and returns false, skipping the superclass handling
        // of this press.
        if (keyCode == KeyEvent.KEYCODE_BACK && !UpdatePatternService.updateInProgress &&
                UpdateFragment.updating) {
            UpdateFragment.cancelUpdate();
            Logger.info(TAG, "update is ongoing, cancel it before leave");
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        Logger.info(TAG, "onOptionsItemSelected"+String.valueOf(id));
        if (id == android.R.id.home) {
            Logger.info(TAG, "onOptionsItemSelected home");
            // Up navigation during an update cancels it and consumes the event with true, so the
            // superclass never sees this press; all other items go to the superclass.
            if (UpdateFragment.updating) {
                UpdateFragment.cancelUpdate();
                Logger.info(TAG, "update is ongoing, cancel it before leave");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions, int[] grantResults) {
        // Only request code 100 is handled. Both fragment lookups are null-checked, and the switch
        // state comes from PackageUtils.verifyPermissions over the grant results.
        if(requestCode == 100) {
            SettingFragment settingFragment = (SettingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.threat_setting_fragment);
            ScanFragment scanFragment = null;
            if(settingFragment!=null) {
                scanFragment = settingFragment.getScanFragment();
            }

            if(scanFragment!=null) {
                scanFragment.setSdcardSwitchState(this, PackageUtils.verifyPermissions(grantResults));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is not cleared here, so while it stays true the update tab is shown again on
        // every resume.
        if(updateOnStart) {
            SettingFragment settingFragment = (SettingFragment) getSupportFragmentManager().findFragmentById(R.id.threat_setting_fragment);
            settingFragment.showUpdateTab();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
