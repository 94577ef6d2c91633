/*
 * Drives the threat scanner's status card. While a background scan runs, it shows a rotating
 * scanning view with a percentage; otherwise it shows a red, green or yellow result view, plus an
 * offline tip bar and a Scan Now button. refreshStatus chooses the view from ScanAgent state, the
 * DeviceScanActivity scanning flag, stored risk counts and the real-time scan setting, and
 * registers this fragment as a scan listener while a scan runs. The ScanCallback methods record
 * progress in scanPercent and post messages to ProgressHandler, which updates the views.
 * onActivityCreated must run initViews before refreshStatus, which onResume calls, because every
 * view field starts null.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.antimalware.scan.NetworkAlert4Cloud;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.scan.ScanCallback;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUtils;
import com.pelsavio.tmmssuite.antimalware.ui.ScanNotification;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.main.ui.RelativeTime;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanningResultActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class StatusFragment extends Fragment implements ScanCallback {
    private static final String TAG = LogTagUtil.makeTag(StatusFragment.class);
    // Status
    private LinearLayout scanningLayout = null;
    private TextView percentageText = null;
    private ImageView arrowIcon = null;
    private TextView statusText = null;
    private TextView descText = null;
    private ImageView backgroundIcon = null;
    private Button scanButton = null;
    private ImageView statusIcon = null;

    private Context appContext = null;
    private ThreatScannerMain scannerActivity = null;
    /**
     * Assigned only by refreshStatus. onDestroy uses it to unregister, so it is still null if no
     * refresh ran.
     */
    private ScanAgent scanManager;
    private int threatCount = 0;
    /**
     * Last progress value, 0 to 100, written by the scan callbacks and read by the handler when it
     * draws. It is reset to 0 when the idle views are shown, on INIT and on saving state, and set
     * to 100 when a scan ends.
     */
    private int scanPercent = 0;
    private LinearLayout tipBar = null;

    /**
     * Created in initViews on the thread running onActivityCreated, so its messages are handled on
     * that thread's looper.
     */
    private ProgressHandler progressHandler;

    private class ProgressHandler extends Handler {
        /**
         * The reference is weak so queued messages do not keep the activity reachable; once it is
         * cleared, messages are dropped.
         */
        private WeakReference<ThreatScannerMain> activityRef;

        public ProgressHandler(ThreatScannerMain activity) {
            activityRef = new WeakReference<ThreatScannerMain>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ThreatScannerMain activity = activityRef.get();
            if (activity == null)
                return;
            try {
                // Messages that arrive while the activity reports it is not running are discarded
                // rather than queued for later.
                if (activity.isRunning()) {
                    switch (msg.what) {
                        // Progress message. It shows scanPercent as it is at handling time, so
                        // several queued messages all show the latest value.
                        case 2:
                            percentageText.setText(scanPercent + "%");
                            break;
                        // Completion message. scanPercent is already 100 here, which keeps
                        // refreshStatus out of the scanning branch and sends it to the result
                        // views.
                        case 3:
                            statusIcon.clearAnimation();
                            refreshStatus();
                            Logger.log(TAG, "scan complete");
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // A failure while updating views is printed here instead of propagating out of
                // handleMessage.
                e.printStackTrace();
            }

        }
    }

    private void initViews() {
        // The handler needs scannerActivity, so onActivityCreated assigns it before calling this
        // method.
        progressHandler = new ProgressHandler(scannerActivity);
        tipBar = (LinearLayout) getActivity().findViewById(R.id.perm_tip_bar);
        statusIcon = (ImageView) getActivity().findViewById(R.id.iv_status_icon);
        statusText = (TextView) getActivity().findViewById(R.id.tv_status);
        descText = (TextView) getActivity().findViewById(R.id.tv_status_desc);
        scanningLayout = (LinearLayout) getActivity().findViewById(R.id.ly_status_scanning);
        percentageText = (TextView) getActivity().findViewById(R.id.tv_percentage);
        arrowIcon = (ImageView) getActivity().findViewById(R.id.img_status_arrow);
        backgroundIcon = (ImageView) getActivity().findViewById(R.id.status_background);
        scanButton = (Button) getActivity().findViewById(R.id.bt_scan);

        // Tapping the running-scan view opens DeviceScanActivity with the same source extra as
        // startScanNow. Whether this view is clickable is decided in refreshStatus.
        scanningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, DeviceScanActivity.class);
                intent.putExtra("is_source", IS_FROM);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // Tapping the description opens the scan results. In the red state the description holds
        // the underlined threat summary.
        descText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(scannerActivity, ScanningResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanNow();
            }
        });
    }

    private void refreshStatus() {
        // Returns before touching views when the fragment is not attached. It is reached from the
        // handler, onResume and onStatusChanged.
        if (!this.isAdded() || this.isDetached())
            return;
        updateTipBar();
        // Fetched again on every refresh. The scanning branch needs the agent to exist, report
        // running, and scanPercent to be below 100.
        scanManager = ScanAgent.getInstance();
        Logger.log(TAG, "scanning status:" + DeviceScanActivity.scanning + ",mPercent:" + scanPercent);
        // The scanning state is shown here only while DeviceScanActivity is not scanning
        if (!DeviceScanActivity.scanning) {
            if (scanManager != null && scanManager.isRunning() && scanPercent < 100) {
                // Registering comes first so that any progress the agent reports from
                // notifyProgress reaches onScanResult.
                scanManager.addListener(this);
                scanManager.notifyProgress();
                statusIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_ss_scan_blue_medium));
                Animation rotateAnim = AnimationUtils.loadAnimation(scannerActivity,
                        R.anim.feature_card_scanning_rotate);
                statusIcon.startAnimation(rotateAnim);
                statusText.setVisibility(View.GONE);
                descText.setVisibility(View.GONE);
                scanningLayout.setVisibility(View.VISIBLE);
                scanButton.setBackgroundResource(R.drawable.btn_things_scan_gray);
                scanButton.setTextColor(getResources().getColor(R.color.scan_now_disable));
                // While scanning, the button is grey and ignores clicks; only the idle path below
                // makes it clickable again.
                scanButton.setClickable(false);
                // When the agent reports another scan enabled, the scanning view cannot be tapped
                // through to DeviceScanActivity and its arrow is hidden.
                if (scanManager.isOtherScanEnabled()) {
                    scanningLayout.setClickable(false);
                    arrowIcon.setVisibility(View.GONE);
                } else {
                    scanningLayout.setClickable(true);
                    arrowIcon.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        // Idle path. Resetting here means a stale 100 from a finished scan cannot block the
        // scanning branch later. It also means the next scan's first nonzero value is not dropped
        // as a duplicate.
        scanPercent = 0;
        statusIcon.clearAnimation();

        scanningLayout.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        scanButton.setClickable(true);
        scanButton.setTextColor(getResources().getColor(R.color.charcoal));
        threatCount = AppPrefs.getScanTotalRisks();
        // Colour precedence: any stored risk, such as a count of 3, gives red. With none, the card
        // is green when real-time scan is on, or yellow with a prompt to enable it when it is off.
        if (threatCount > 0) {
            backgroundIcon.setBackgroundResource(R.drawable.bg_ss_status_red);
            statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_ss_status_red));
            statusText.setText(R.string.status_action_required);
            statusText.setTextColor(getResources().getColor(R.color.health_check_poor));
            scanButton.setBackgroundResource(R.drawable.btn_things_scan_red);
            descText.setVisibility(View.VISIBLE);
            showThreatsFound();
        } else {
            if (ScanSettings.getInstance().getBoolean(ScanSettings.rtScan).booleanValue()) {
                scanButton.setBackgroundResource(R.drawable.btn_things_scan_green);
                backgroundIcon.setBackgroundResource(R.drawable.bg_ss_status_green);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_ss_status_green));
                statusText.setText(R.string.status_protected);
                statusText.setTextColor(getResources().getColor(R.color.status_green));
                descText.setVisibility(View.GONE);
            } else {
                backgroundIcon.setBackgroundResource(R.drawable.bg_ss_status_yellow);
                statusIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ico_ss_status_yellow));
                statusText.setText(R.string.at_risk);
                statusText.setTextColor(getResources().getColor(R.color.scan_issues_yellow));
                scanButton.setBackgroundResource(R.drawable.btn_things_scan_yellow);
                descText.setVisibility(View.VISIBLE);
                descText.setText(R.string.enable_real_time_scan);
            }
        }
    }

    private void updateTipBar() {
        // The tip bar shows only when offline. Its close button hides it until the next refresh,
        // which shows it again if still offline.
        if (isNetworkConnected()) {
            tipBar.setVisibility(View.GONE);
        } else {
            // isNetworkConnected also returns false when the fragment is detached, so this branch
            // runs then too. This check stops the getActivity lookups in that case.
            if (!this.isAdded() || this.isDetached())
                return;

            tipBar.setVisibility(View.VISIBLE);
            ImageView close = (ImageView) getActivity().findViewById(R.id.tip_close);
            TextView tipDays = (TextView) getActivity().findViewById(R.id.tv_expire_in_days);
            View searchButton = getActivity().findViewById(R.id.tv_desc);
            View arrowUp = getActivity().findViewById(R.id.img_arrow_up);
            View arrowDown = getActivity().findViewById(R.id.img_arrow_down);

            // The shared tip layout is reused for the offline notice: its search link and arrows
            // are hidden and its text replaced.
            searchButton.setVisibility(View.GONE);
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);
            tipDays.setText(R.string.no_internet_desc);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private boolean isNetworkConnected() {
        if (!this.isAdded() || this.isDetached())
            return false;

        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Only an active network that reports isConnected counts; a missing manager or no active
        // network gives false. startScanNow, by contrast, also accepts a network that is still
        // connecting.
        if (manager == null)
            return false;
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            boolean isNetwork = networkInfo.isConnected();
            Logger.log(TAG, "Netowrk status is " + isNetwork);
            return isNetwork;
        }
        return false;
    }

    public void showThreatsFound() {
        // Reads the risk count and last scan time fresh from AppPrefs rather than from the
        // threatCount field.
        String threatCount = Integer.toString(AppPrefs.getScanTotalRisks());
        long lastScanTimestamp = AppPrefs.getLastThreatScanTime();
        HashMap<String, String> range = new HashMap<String, String>();
        // RelativeTime.parse is given a one-entry map from the count to the timestamp string.
        range.put(threatCount, String.valueOf(lastScanTimestamp));
        RelativeTime threatFound = RelativeTime.parse(range, false);
        // Picks the zero, singular or plural string by the parsed count and passes the formatted
        // relative time as its argument.
        String summary = ViewUtil.formatPlural(scannerActivity, R.string.main_threat_found_zero,
                R.string.main_threat_found_singular, R.string.main_threat_found_plural,
                threatFound.getCount(), new Object[]{threatFound.format(scannerActivity)});
        // The summary is parsed as HTML, then underlined end to end.
        SpannableString spanned = new SpannableString(Html.fromHtml(summary));
        spanned.setSpan(new UnderlineSpan(), 0, spanned.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        descText.setText(spanned);
    }

    protected void showLicenseDialog(int expCode) {
        // Only code 100 shows a dialog; startScanNow passes 100 when the threat-scan feature is
        // unavailable. The message text depends on ProviderConfig.isCESSP.
        if (expCode == 100) {
            Resources resources = getResources();
            new Dialog2.AlertDialogBuilder(getActivity()).setMessage(
                    resources.getString(ProviderConfig.isCESSP() ? R.string.license_expired4cessp
                            : R.string.license_expired)).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK passes the lapse to LicenseFacade and closes the host activity;
                            // cancelling the dialog only dismisses it.
                            LicenseFacade.handleThreatScanLapse(appContext);
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }).create().show();
        }
    }

    @Override
    public void onScanResult(final int scannedBytesInt, String scanningName, int curFiles,
                             int totalScanned, int totalRisks, int status, String path, String fingerprint) {

        // The first argument is treated as the percentage, and only a change is posted. For
        // example, 40 then 40 sends one message, and a following 41 sends another.
        int dupPercent = scanPercent;
        scanPercent = scannedBytesInt;
        if (dupPercent == scanPercent) {
            return;
        }
        // Views are not touched here; message 2 makes the handler draw the new percentage.
        progressHandler.sendEmptyMessage(2);

        Logger.log(TAG, "refreshProgress mPercent: " + scanPercent);
    }

    @Override
    public void onStateChanged(com.pelsavio.tmmssuite.antimalware.scan.ScanCallback.ScanEvent state,
                               int totalCount, int totalSize, int duration) {
        // INIT clears the percentage so the new scan's first value counts as a change.
        if (state == com.pelsavio.tmmssuite.antimalware.scan.ScanCallback.ScanEvent.INIT) {
            scanPercent = 0;
        }

        // A normal finish and an error stop both end the scanning view. The value 100 fails the
        // below-100 test in refreshStatus, and message 3 triggers that refresh.
        if ((state == com.pelsavio.tmmssuite.antimalware.scan.ScanCallback.ScanEvent.FINISHED)
                || (state == com.pelsavio.tmmssuite.antimalware.scan.ScanCallback.ScanEvent.ERROR_STOPPED)) {
            scanPercent = 100;
            progressHandler.sendEmptyMessage(3);
        }
        Logger.log(TAG, "refreshUI mPercent: " + scanPercent);
    }

    /**
     * Sent as the is_source extra on every DeviceScanActivity launch from this fragment.
     */
    private static final String IS_FROM = "security_scan";

    public void startScanNow() {
        // The license check comes first: an unavailable feature shows the expiry dialog and starts
        // nothing.
        if (!FeatureGate.isFeatureAvailable(appContext, FeatureGate.FeatureType.THREAT_SCAN)) {
            Logger.log(TAG, "License expired!");
            showLicenseDialog(100);
            return;
        }

        Logger.log(TAG, "ThreatScanner click ScanNow");
        // No scan starts while a pattern update runs; the conflict dialog is shown instead.
        if (UpdatePatternAgent.getInstance().isUpdating()) {
            Logger.log(TAG, "Yes,ManualScanConflictWithAU.");
            ScanUtils.startConflictDialog(appContext, 2);
        } else {
            ScanNotification.cancelNotifications(appContext);
            Logger.log(TAG, "No, no conflict,startActivity:ScanningActivity.");
            ConnectivityManager manager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // When connected or connecting, the requested-scan flag is set in DeviceScanActivity
            // and AppPrefs before launching. Otherwise the network alert opens for a result, which
            // onActivityResult handles.
            if ((networkInfo != null)
                    && networkInfo.isConnectedOrConnecting()) {
                DeviceScanActivity.scanRequested = true;
                AppPrefs.setScanning(true);
                Intent intent = new Intent(appContext, DeviceScanActivity.class);
                intent.putExtra("is_source", IS_FROM);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, NetworkAlert4Cloud.class);
                intent.putExtra("alert_type", 2);
                startActivityForResult(intent, 0);
            }
        }
    }

    public void onStatusChanged() {
        Logger.log(TAG, "onStatusChanged");
        // Public entry that redraws the card through the same checks that onResume uses.
        this.refreshStatus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated");
        // Both references are set before initViews, which passes scannerActivity to the handler.
        // The cast requires the host to be ThreatScannerMain.
        appContext = getActivity().getApplicationContext();
        scannerActivity = (ThreatScannerMain) this.getActivity();
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_SCAN_ANYWAY starts the scan and records a network error flag. requestCode is not
        // checked.
        if (resultCode == NetworkAlert4Cloud.RESULT_SCAN_ANYWAY) {
            AppPrefs.setScanNetworkError(true);
            // Same start steps as the connected path of startScanNow.
            DeviceScanActivity.scanRequested = true;
            AppPrefs.setScanning(true);
            Intent intent = new Intent(appContext, DeviceScanActivity.class);
            intent.putExtra("is_source", IS_FROM);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Field values such as scanPercent survive configuration changes. onActivityCreated still
        // runs again and rebuilds the views and handler.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.threat_status_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering and clearing queued messages keeps pending progress or completion messages
        // from reaching views after destruction.
        if (scanManager != null) {
            scanManager.removeListener(this);
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        Logger.log(TAG, "call onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the status icon rotation, which refreshStatus started while a scan ran.
        statusIcon.clearAnimation();
        Logger.log(TAG, "call onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        // Every resume redraws the card, so a scan started or finished while away is reflected.
        this.refreshStatus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the percentage means the duplicate check and the below-100 test do not start
        // from a stale value after a restore.
        scanPercent = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
