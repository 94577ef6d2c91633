/*
 * Shows and drives the virus-pattern update screen. It shows the current pattern version and last
 * update time from ScanSettings, and offers toggles for automatic update, auto-scan and Wi-Fi-only
 * that write straight back to ScanSettings, a schedule-interval row, and buttons to start or
 * cancel a manual update. A manual start goes through the UpdatePatternAgent singleton with
 * updateHandler, whose UpdateCallback returns the screen to idle, records the result in the update
 * log and GlobalScanState, and sends a broadcast. A receiver, registered from onStart to onStop,
 * refreshes the info on the "update_suc" action and opens a result dialog. Views are looked up in
 * onActivityCreated, so initViews must run before any method that touches them.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scaninfo.GlobalScanState;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.antimalware.update.UpdateMessageHandler;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.CheckBoxRow;
import com.pelsavio.tmmssuite.util.DateTextFormatter;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;

public class UpdateFragment extends Fragment {
    private static final String LOG_TAG = LogTagUtil.getTag(UpdateFragment.class);

    /**
     * Set true by showUpdatingState and false by showIdleState and onDestroy; being static, it is
     * shared by every instance of this fragment.
     */
    public static boolean updating = false;

    private CheckBox autoUpdateCheckBox = null;
    private RelativeLayout autoUpdateLayout = null;
    private TextView updateDescText = null;

    private CheckBox autoScanCheckBox = null;
    private RelativeLayout autoScanLayout = null;
    private TextView autoScanDescText = null;

    private RelativeLayout scheduleUpdateLayout = null;
    private TextView scheduleIntervalText = null;
    private TextView patternVersionText = null;
    private TextView latestUpdateDateText = null;

    private View scheduleDivider = null;
    private LinearLayout wifiOnlyLayout = null;

    private ProgressBar progressBar = null;
    private LinearLayout lastUpdateTimeLayout = null;

    private Button cancelButton = null;
    private Button doUpdateButton = null;

    private CheckBox wifiOnlyCheckBox = null;
    private TextView wifiOnlyDescText = null;

    /**
     * Last value read from UpdatePatternService.getScheduleInterval; only 1, 7 and 30 map to a
     * label.
     */
    private int interval = 0;

    /**
     * Application context assigned in onActivityCreated; it stays null before that, and the
     * listeners, the callback and showScanConflictDialog all depend on it.
     */
    private Context context = null;

    /**
     * Version captured just before a manual start and replaced from the engine when the result
     * code is 0; onUpdateResult passes it to GlobalScanState.setScanPath.
     */
    private String patternVersion = null;
    private Date lastUpdateDate = null;

    /**
     * Built once per instance, and the instance is retained across configuration changes. It is
     * passed to startUpdate and registered with the agent in onResume, so that agent messages
     * reach UpdateCallback.
     */
    private Handler updateHandler = new UpdateMessageHandler(new UpdateCallback());

    /**
     * Only asks the agent to cancel and does not touch the UI; the screen goes back to idle when a
     * callback or the broadcast arrives.
     */
    public static void cancelUpdate() {
        UpdatePatternAgent.getInstance().cancelUpdate();
    }

    private void refreshUpdateInfo() {
        // Returns without effect until initViews has found both text views.
        if (patternVersionText == null || latestUpdateDateText == null) return;

        // The stored version must be non-null, because length() is called on it. The text is
        // "label + space + version", split into two spans at the version boundary. For example, a
        // 15-character label and an 8-character version give len 24, with spans 0–16 and 16–24.
        String ver = ScanSettings.getInstance().get(ScanSettings.lastPatternVer);
        int length=ver.length();
        SpannableString versionText = new SpannableString(getResources().getString(R.string.latestversion) + " " + ver);
        int len=versionText.length();
        versionText.setSpan(new StyleSpan(Typeface.NORMAL), 0, len-length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        versionText.setSpan(new StyleSpan(Typeface.NORMAL), len-length, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        patternVersionText.setText(versionText);

        String time;
        // A stored "0" means no update has happened yet. Any other value is parsed as epoch
        // milliseconds, so a non-numeric value would throw NumberFormatException.
        if (ScanSettings.getInstance().get(ScanSettings.lastUpdateTime).equalsIgnoreCase("0")) {
            time = getActivity().getString(R.string.notupdate);
        } else {
            time = DateTextFormatter.formatDate(context, new Date(Long.parseLong(ScanSettings.getInstance().get(ScanSettings.lastUpdateTime))));
        }

        time = getActivity().getString(R.string.latest_update) + " " + time;
        latestUpdateDateText.setText(time);
    }

    private void initViews() {
        // Every lookup goes through the activity, so these ids must be in the activity's view tree
        // (this fragment's layout is attached by now); a missing id yields null and fails on first
        // use.
        doUpdateButton = (Button) getActivity().findViewById(R.id.btn_do_update);
        cancelButton = (Button) getActivity().findViewById(R.id.btn_do_update_cancel);
        // The screen starts in idle form; onResume later picks updating or idle from the agent's
        // state.
        cancelButton.setVisibility(View.GONE);

        patternVersionText = (TextView) getActivity().findViewById(R.id.patternversion);
        latestUpdateDateText = (TextView)getActivity().findViewById(R.id.tv_latest_update_date);

        autoUpdateCheckBox = (CheckBox) getActivity().findViewById(R.id.cb_autoupdate);
        autoUpdateLayout = (RelativeLayout) getActivity().findViewById(R.id.ly_autoupdate);
        updateDescText = (TextView) getActivity().findViewById(R.id.tv_update_desc);

        scheduleUpdateLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_schedule_update);
        scheduleIntervalText = (TextView) getActivity().findViewById(R.id.tv_schedule_update_interval);
        scheduleDivider = getActivity().findViewById(R.id.schedule_update_divider);

        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_updating);
        progressBar.setVisibility(View.GONE);
        lastUpdateTimeLayout = (LinearLayout) getActivity().findViewById(R.id.ll_last_update_time);

        wifiOnlyLayout = (LinearLayout) getActivity().findViewById(R.id.ll_wifi_only);
        wifiOnlyCheckBox = (CheckBox) getActivity().findViewById(R.id.cb_only_wifi);
        wifiOnlyDescText = (TextView) getActivity().findViewById(R.id.tv_only_wifi_desc);

        autoScanCheckBox = (CheckBox) getActivity().findViewById(R.id.cb_autoscan);
        autoScanLayout = (RelativeLayout) getActivity().findViewById(R.id.ly_autoscan);
        autoScanDescText = (TextView) getActivity().findViewById(R.id.tv_autoscan_text_des);

        // Copies the engine's current version into settings before refreshUpdateInfo reads it;
        // when the engine reports null, the saved value is shown unchanged.
        if (MarsScanHelper.getPatternVersion() != null)
            ScanSettings.getInstance().set(ScanSettings.lastPatternVer, MarsScanHelper.getPatternVersion());

        refreshUpdateInfo();

        // The Wi-Fi-only row is shown only while automatic update is on, the same rule the
        // listener below applies.
        if (ScanSettings.getInstance().get(ScanSettings.rtUpdate)) {
            wifiOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            wifiOnlyLayout.setVisibility(View.GONE);
        }

        // The saved value is loaded before the listener is attached, so this initial setChecked
        // does not write back to ScanSettings.
        autoUpdateCheckBox.setChecked(ScanSettings.getInstance().get(ScanSettings.rtUpdate));
        new CheckBoxRow(autoUpdateLayout, autoUpdateCheckBox).bindToggle();
        autoUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the toggle at once, then shows or hides the schedule row, its divider and
                // the Wi-Fi row together.
                ScanSettings.getInstance().set(ScanSettings.rtUpdate, isChecked);
                if (isChecked) {
                    updateDescText.setText(R.string.update_desc_text);
                    scheduleUpdateLayout.setVisibility(View.VISIBLE);
                    scheduleDivider.setVisibility(View.VISIBLE);
                    wifiOnlyLayout.setVisibility(View.VISIBLE);
                } else {
                    updateDescText.setText(R.string.disabled);
                    scheduleUpdateLayout.setVisibility(View.GONE);
                    scheduleDivider.setVisibility(View.GONE);
                    wifiOnlyLayout.setVisibility(View.GONE);
                }
            }
        });

        // Sets the initial description and schedule visibility; the Wi-Fi row was already handled
        // above.
        if (ScanSettings.getInstance().get(ScanSettings.rtUpdate)) {
            updateDescText.setText(R.string.update_desc_text);
            scheduleUpdateLayout.setVisibility(View.VISIBLE);
            scheduleDivider.setVisibility(View.VISIBLE);
        } else {
            updateDescText.setText(R.string.disabled);
            scheduleUpdateLayout.setVisibility(View.GONE);
            scheduleDivider.setVisibility(View.GONE);
        }

        // The cast requires the host activity to be ThreatScannerMain, otherwise the click throws
        // ClassCastException.
        scheduleUpdateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ThreatScannerMain) getActivity()).showDialogById(10111);
            }
        });

        // Maps 1, 7 and 30 to the interval_1, interval_2 and interval_3 labels; any other value
        // leaves the label as the layout has it. refreshScheduleInterval repeats this mapping.
        interval = UpdatePatternService.getScheduleInterval();
        switch (interval) {
            case 1:
                scheduleIntervalText.setText(getString(R.string.interval_1));
                break;
            case 7:
                scheduleIntervalText.setText(getString(R.string.interval_2));
                break;
            case 30:
                scheduleIntervalText.setText(getString(R.string.interval_3));
                break;
            default:
                break;
        }

        // Same pattern as auto update: load, bind, then save each change and swap the description
        // between autoscan_text and disabled.
        autoScanCheckBox.setChecked(ScanSettings.getInstance().get(ScanSettings.autoScan));
        new CheckBoxRow(autoScanLayout, autoScanCheckBox).bindToggle();
        autoScanCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ScanSettings.getInstance().set(ScanSettings.autoScan, isChecked);
                autoScanDescText.setText(isChecked ? R.string.autoscan_text : R.string.disabled);
            }
        });
        autoScanDescText.setText(ScanSettings.getInstance().get(ScanSettings.autoScan) ? R.string.autoscan_text : R.string.disabled);

        // Same pattern for Wi-Fi-only, with only_wifi_desc as the enabled description.
        wifiOnlyCheckBox.setChecked(ScanSettings.getInstance().get(ScanSettings.wifiOnly));
        new CheckBoxRow(wifiOnlyLayout, wifiOnlyCheckBox).bindToggle();
        wifiOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ScanSettings.getInstance().set(ScanSettings.wifiOnly, isChecked);
                wifiOnlyDescText.setText(isChecked ? R.string.only_wifi_desc : R.string.disabled);
            }
        });
        wifiOnlyDescText.setText(ScanSettings.getInstance().get(ScanSettings.wifiOnly) ? R.string.only_wifi_desc : R.string.disabled);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.info(LOG_TAG, "Update click cancel");

                cancelUpdate();
            }

        });

        // Three cases. While a scan runs, it shows the conflict dialog and starts nothing. With no
        // update in progress, it starts one and shows the updating state only if the start
        // succeeds. With an update already in progress, it just shows the updating state and does
        // not start a second one.
        doUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Logger.info(LOG_TAG, "click update button");
                if (!AppPrefs.getScanning()) {
                    if (!UpdatePatternService.updateInProgress) {
                        Logger.info(LOG_TAG, "Shown manually update activity!");

                        // Keeps the pre-update version so that GlobalScanState still gets a value
                        // when the result is not 0.
                        if (MarsScanHelper.getPatternVersion() != null)
                            patternVersion = MarsScanHelper.getPatternVersion();

                        // A false return leaves the screen idle.
                        if (!UpdatePatternAgent.getInstance().startUpdate(context, updateHandler, false)) {
                            //Start failed
                            return;
                        }
                        showUpdatingState();
                    } else {
                        Logger.info(LOG_TAG, "Shown schedule update activity!");
                        showUpdatingState();
                    }
                } else {
                    Logger.warn(LOG_TAG, "scanning is ongoing, don't update");
                    showScanConflictDialog();
                }
            }
        });

        // When NetworkJobManager reports isEOS, the settings rows are masked and made unclickable;
        // otherwise they are restored.
        if (NetworkJobManager.getInstance(context).isEOS()) {
            disableViews();
        } else {
            enableViews();
        }
    }

    /**
     * Masks each settings row by setting img_disable_mask as the foreground of its FrameLayout
     * wrapper and turning off clicks on the checkbox and row. The cancel button is not touched
     * here.
     */
    private void disableViews() {
        doUpdateButton.setClickable(false);
        autoUpdateCheckBox.setClickable(false);
        autoUpdateLayout.setClickable(false);
        FrameLayout fl_autoupdate = (FrameLayout) getActivity().findViewById(R.id.fl_autoupdate);
        fl_autoupdate.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));

        wifiOnlyCheckBox.setClickable(false);
        wifiOnlyLayout.setClickable(false);
        FrameLayout fl_wifionly = (FrameLayout) getActivity().findViewById(R.id.fl_wifionly);
        fl_wifionly.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));

        autoScanCheckBox.setClickable(false);
        autoScanLayout.setClickable(false);
        FrameLayout fl_autoscan = (FrameLayout) getActivity().findViewById(R.id.fl_autoscan);
        fl_autoscan.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));

        scheduleUpdateLayout.setClickable(false);
        FrameLayout fl_scheduledsan = (FrameLayout) getActivity().findViewById(R.id.fl_schedule_update);
        fl_scheduledsan.setForeground(getResources().getDrawable(R.drawable.img_disable_mask));
    }

    /**
     * Reverses disableViews by making the same controls clickable and clearing each wrapper's
     * foreground.
     */
    private void enableViews() {
        doUpdateButton.setClickable(true);
        autoUpdateCheckBox.setClickable(true);
        autoUpdateLayout.setClickable(true);
        FrameLayout fl_autoupdate = (FrameLayout) getActivity().findViewById(R.id.fl_autoupdate);
        fl_autoupdate.setForeground(null);

        wifiOnlyCheckBox.setClickable(true);
        wifiOnlyLayout.setClickable(true);
        FrameLayout fl_wifionly = (FrameLayout) getActivity().findViewById(R.id.fl_wifionly);
        fl_wifionly.setForeground(null);

        autoScanCheckBox.setClickable(true);
        autoScanLayout.setClickable(true);
        FrameLayout fl_autoscan = (FrameLayout) getActivity().findViewById(R.id.fl_autoscan);
        fl_autoscan.setForeground(null);

        scheduleUpdateLayout.setClickable(true);
        FrameLayout fl_scheduledsan = (FrameLayout) getActivity().findViewById(R.id.fl_schedule_update);
        fl_scheduledsan.setForeground(null);
    }

    /**
     * Replaces the update button with the cancel button, and the last-update row with an
     * indeterminate progress bar. Called after a successful start, for an update already in
     * progress, and from onResume.
     */
    private void showUpdatingState() {
        updating = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        lastUpdateTimeLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setClickable(true);

        doUpdateButton.setVisibility(View.GONE);
        doUpdateButton.setClickable(false);
    }

    /**
     * Reverses showUpdatingState. Called from every callback that ends an update, from the
     * receiver and from onResume.
     */
    private void showIdleState() {
        updating = false;
        cancelButton.setVisibility(View.GONE);
        cancelButton.setClickable(false);

        doUpdateButton.setVisibility(View.VISIBLE);
        doUpdateButton.setClickable(true);
        progressBar.setVisibility(View.GONE);
        lastUpdateTimeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens ConflictDialog by class name in this app's package with conflict type 1;
     * showAutoScanConflictDialog differs only in passing 4.
     */
    private void showScanConflictDialog() {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type", 1);
        startActivity(intent);
    }

    private void showAutoScanConflictDialog() {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type", 4);
        startActivity(intent);
    }

    /**
     * Inner class, so its methods act on this fragment's views; messages reach it through
     * UpdateMessageHandler.
     */
    class UpdateCallback implements com.pelsavio.tmmssuite.antimalware.update.UpdateCallback {

        /**
         * Returns to idle and shows the conflict dialog with type 4.
         */
        @Override
        public void onScheduleAborted() {
            showIdleState();
            showAutoScanConflictDialog();
        }

        /**
         * Intentionally empty: the caller has already switched to the updating state.
         */
        @Override
        public void onUpdateStart() {

        }

        /**
         * Returns to idle and shows the same conflict dialog as a manual tap during a scan.
         */
        @Override
        public void onScanRunning() {
            Logger.error(LOG_TAG, "Scan is running when we want to start update, quit this schedule");
            showIdleState();
            showScanConflictDialog();
        }

        /**
         * Steps run in this order. Return to idle and stamp the time. Then handle the code: for 0
         * the version is re-read from the engine, 1 and 3 refresh the update notification, and the
         * rest only log. Then add a log entry and fill GlobalScanState. The broadcast is sent for
         * every code, not only 0.
         */
        @Override
        public void onUpdateResult(int retCode) {
            showIdleState();

            lastUpdateDate = new Date();
            Logger.info(LOG_TAG, "retCode = " + retCode);
            switch (retCode) {
                case 0:
                    Logger.info(LOG_TAG, "Update successful!");

                    patternVersion = MarsScanHelper.getPatternVersion();
                    Logger.info(LOG_TAG, "VSAPI patternVersion = " + patternVersion);
                    break;
                case 7:
                    Logger.info(LOG_TAG, "NETWORK_ERROR");
                    break;
                case 5:
                    Logger.info(LOG_TAG, "UPDATE_NOT_MEMORY");
                    break;
                case 1:
                    Logger.info(LOG_TAG, "NO_UPDATE_NEEDED");

                    UpdateNotifier.refreshUpdateNotification(context);
                    break;
                case 3:
                    UpdateNotifier.refreshUpdateNotification(context);
                    break;
                default:
                    break;
            }

            // A view model is created from the current activity for each result; the entry uses
            // log type 2 and the agent's text for retCode.
            UpdateViewModel updateViewModel = ScanViewModelFactory.createUpdateViewModel(getActivity());
            updateViewModel.insertLog(2, UpdatePatternAgent.getResultText(context, retCode));

            // The result is stored in GlobalScanState: patternVersion as scan path, this time as
            // last scan date, and the result text as engine version.
            GlobalScanState.setScanPath(patternVersion);
            GlobalScanState.setLastScanDate(lastUpdateDate);
            GlobalScanState.setLastErrorCode(2);
            GlobalScanState.setEngineVersion(UpdatePatternAgent.getResultText(context, retCode));
            UpdatePatternAgent.sendUpdateSuccessBroadcast(context);
        }

    }

    /**
     * Active only between onStart and onStop. It refreshes the text, opens the result dialog, then
     * returns to idle; any exception in these steps is printed and swallowed.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshUpdateInfo();
                showUpdateResult();
                showIdleState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes GlobalScanState.updateResult to UpdateResultDialog under the "logresult" extra.
     */
    private void showUpdateResult() {
        final Intent intent = new Intent();
        intent.putExtra("logresult", GlobalScanState.updateResult);
        intent.setClass(context, UpdateResultDialog.class);
        startActivity(intent);
    }

    /**
     * Public entry that re-reads the interval. The isAdded/!isDetached guard keeps getString and
     * the label from being used while the fragment is not attached.
     */
    public void refreshScheduleInterval() {
        if (isAdded() && !isDetached()) {
            interval = UpdatePatternService.getScheduleInterval();
            switch (interval) {
                case 1:
                    scheduleIntervalText.setText(getString(R.string.interval_1));
                    break;
                case 7:
                    scheduleIntervalText.setText(getString(R.string.interval_2));
                    break;
                case 30:
                    scheduleIntervalText.setText(getString(R.string.interval_3));
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("ParserError")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.info(LOG_TAG, "onActivityCreated");

        // Assigned before initViews, because the listeners and date formatting set up there use
        // it.
        context = getActivity().getApplicationContext();
        initViews();

        // When the host asks for an update on start, a simulated tap runs the same scan and
        // in-progress checks as a real tap.
        if (ThreatScannerMain.updateOnStart) {
            doUpdateButton.performClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so updateHandler and the fields persist
        // while onActivityCreated rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.threat_update, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info(LOG_TAG, "onDestroy");
        // The handler stays registered with the agent while UpdatePatternService reports an update
        // in progress. Pending messages are cleared so that no callback runs on this destroyed
        // fragment.
        updating = false;

        if (!UpdatePatternService.updateInProgress) {
            UpdatePatternAgent.getInstance().unregisterHandler();
        }

        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.info(LOG_TAG, "onResume");

        // Registers for agent messages unless an update is in progress, then picks the updating or
        // idle layout from the agent's isUpdating.
        if (!UpdatePatternService.updateInProgress) {
            UpdatePatternAgent.getInstance().registerHandler(updateHandler);
        }

        refreshUpdateInfo();

        if (UpdatePatternAgent.getInstance().isUpdating()) {
            Logger.info(LOG_TAG, "update update is ongoing, show progressbar!");
            showUpdatingState();
        } else {
            showIdleState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on the activity; the matching unregister in onStop keeps registrations
        // balanced.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.update_suc");
        getActivity().registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(updateReceiver);
    }

}
