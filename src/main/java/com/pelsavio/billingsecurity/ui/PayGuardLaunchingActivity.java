/*
 * Runs a timed three-stage check before opening a chosen app: Wi-Fi, then device, then apps, each
 * started through ScanTrigger and reported back as an ActionEvent on the EventBus. launch stores
 * the app's package, name and icon in static fields and starts the activity, whose onCreate begins
 * the Wi-Fi stage. A stage advances only once its finish event has arrived and a 600 ms scan timer
 * has run out, coordinated through currentStep and scanTimer. After the last stage a result timer
 * calls showResult, which either opens the app directly or shows a result card whose buttons open
 * it anyway or address the issue.
 */
package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.pelsavio.billingsecurity.device.DeviceStatusChecker;
import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.launcher.ScanTrigger;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayGuardLaunchingActivity extends TrackedActivity {
    @BindView(R.id.btn_open_despite)
    Button btnOpenDespite;
    @BindView(R.id.btn_switch_net)
    Button btnSwitchNet;
    @BindView(R.id.animation_view_scan)
    LottieAnimationView animationViewScan;
    @BindView(R.id.animation_view_result)
    LottieAnimationView animationViewResult;
    @BindView(R.id.tv_status_fix)
    TextView tvStatusFix;

    @BindView(R.id.tv_wifi_scan)
    TextView tvWifiScan;
    @BindView(R.id.progressbar_wifi_scan)
    ProgressBar progressbarWifiScan;
    @BindView(R.id.iv_wifi)
    ImageView ivWifi;
    @BindView(R.id.tv_wifi_issues)
    TextView tvWifiIssues;
    @BindView(R.id.ll_wifi_status)
    LinearLayout llWifiStatus;

    @BindView(R.id.rl_device_scan_result)
    RelativeLayout rlDeviceScanResult;
    @BindView(R.id.tv_device_scan)
    TextView tvDeviceScan;
    @BindView(R.id.progressbar_device_scan)
    ProgressBar progressbarDeviceScan;
    @BindView(R.id.iv_device_status)
    ImageView ivDeviceStatus;
    @BindView(R.id.tv_device_scan_issues_num)
    TextView tvDeviceScanIssuesNum;
    @BindView(R.id.ll_device_status)
    LinearLayout llDeviceStatus;

    @BindView(R.id.rl_system_scan_result)
    RelativeLayout rlSystemScanResult;
    @BindView(R.id.tv_risk_scan)
    TextView tvRiskScan;
    @BindView(R.id.progressbar_risk_scan)
    ProgressBar progressbarRiskScan;
    @BindView(R.id.iv_risk)
    ImageView ivRisk;
    @BindView(R.id.tv_risk_scan_issues)
    TextView tvRiskScanIssues;
    @BindView(R.id.ll_risk_status)
    LinearLayout llRiskStatus;

    @BindView(R.id.rl_security_scan_result)
    RelativeLayout rlSecurityScanResult;
    @BindView(R.id.ll_device_scan_card)
    LinearLayout llDeviceScanCard;
    @BindView(R.id.tv_result_title)
    TextView tvResultTitle;
    @BindView(R.id.tv_result_desc)
    TextView tvResultDesc;

    @BindView(R.id.app_icon_yellow)
    ImageView appIconYellow;

    @BindView(R.id.fr_status_scan)
    FrameLayout frStatusScan;
    @BindView(R.id.fr_status_result)
    FrameLayout frStatusResult;
    @BindView(R.id.scan_icon)
    ImageView scanIcon;
    @BindView(R.id.result_icon)
    ImageView resultIcon;
    @BindView(R.id.ll_checking_card)
    LinearLayout llCheckingCard;
    @BindView(R.id.ll_result_card)
    RelativeLayout llResultCard;

    @BindView(R.id.app_icon)
    ImageView appIcon;

    private String logTag = "PayGuardLaunchingActivity";

    /**
     * Holds the last value read from WifiSecurityState in updateWifiStatus and stays 0 until the
     * Wi-Fi stage is shown. showResult treats 1 or 2 as a Wi-Fi issue, and the switch-net click
     * tests it against 0.
     */
    private int wifiStatus = 0;
    /**
     * Set only by updateDeviceStatus, to true when DeviceStatusChecker reports the device as not
     * secure.
     */
    private boolean hasIssue = false;

    /**
     * Stage markers counting up from 0: idle 0, start 1, Wi-Fi done 2, device scan 3, safety done
     * 4, app scan 5, app done 6. The start methods set the running values and onMessageEvent sets
     * the matching done values.
     */
    private int stepIdle = 0, stepStart = stepIdle + 1, stepWifiDone = stepStart + 1, stepDeviceScan = stepWifiDone + 1;
    private int stepSafetyDone = stepDeviceScan + 1, stepAppScan = stepSafetyDone + 1, stepAppDone = stepAppScan + 1;
    private int currentStep = stepIdle;

    /**
     * The pending minimum-duration timer for the current stage; null means the timer ran out
     * before the stage's event came, so onMessageEvent must advance on its own.
     */
    private CountDownTimer scanTimer = null;
    private CountDownTimer resultTimer = null;

    /**
     * These are passed from launch to the new activity instance through statics, so a later launch
     * overwrites what an open instance reads in showResult and the button handlers.
     */
    private static String targetPackage;
    private static String appName;
    private static Drawable appIconDrawable;

    public static void launch(Context context, Drawable appIcon, String guardApp, String guardAppName) {
        targetPackage = guardApp;
        appName = guardAppName;
        appIconDrawable = appIcon;

        context.startActivity(new Intent(context, PayGuardLaunchingActivity.class));
    }

    /**
     * Opens the package's launcher activity in a new task; a null package name, or one with no
     * launch intent, does nothing.
     */
    private void launchApp(String pkName) {
        Intent intent = (null == pkName) ? null : getPackageManager().getLaunchIntentForPackage(pkName);
        if (null == intent)
            return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Loads the checking animation from assets and plays it once; it is called from onResume, so
     * it restarts each time the activity returns to the foreground.
     */
    private void playScanAnimation() {
        animationViewScan.setImageAssetsFolder("anim/payguard/");
        animationViewScan.setAnimation("payguard_checking.json");
        animationViewScan.loop(false);
        animationViewScan.playAnimation();
    }

    private void playResultAnimation() {
        animationViewResult.setImageAssetsFolder("anim/payguard_result/");
        animationViewResult.setAnimation("payguard_result.json");
        animationViewResult.loop(false);
        animationViewResult.playAnimation();
    }

    /**
     * Swaps the Wi-Fi row's spinner for its status and maps the check result to an icon and label:
     * 0, 4 or any unlisted value gives the check mark and OK text, 1 or 2 the exclamation and
     * issue text, and 3 the unknown icon with the done text.
     */
    private void updateWifiStatus() {
        progressbarWifiScan.setVisibility(View.GONE);
        llWifiStatus.setVisibility(View.VISIBLE);
        tvWifiScan.setText(R.string.payguard_wifi);

        wifiStatus = WifiSecurityState.getWifiCheckResult(this);
        if (wifiStatus == 0 || wifiStatus == 4) {
            ivWifi.setImageResource(R.drawable.ico_item_check);
            tvWifiIssues.setText(R.string.payguard_result_ok);
        } else if (wifiStatus == 1 || wifiStatus == 2) {
            ivWifi.setImageResource(R.drawable.ico_item_exclamation);
            tvWifiIssues.setText(R.string.payguard_result_issue);
        } else if (wifiStatus == 3) {
            ivWifi.setImageResource(R.drawable.ico_item_unknown);
            tvWifiIssues.setText(R.string.payguard_result_done);
        } else {
            ivWifi.setImageResource(R.drawable.ico_item_check);
            tvWifiIssues.setText(R.string.payguard_result_ok);
        }
    }

    /**
     * Shows the device row's result and records it in hasIssue; both outcomes write the flag, so a
     * later call overrides an earlier one.
     */
    private void updateDeviceStatus() {
        progressbarDeviceScan.setVisibility(View.GONE);
        llDeviceStatus.setVisibility(View.VISIBLE);
        tvDeviceScan.setText(R.string.payguard_device);

        if (DeviceStatusChecker.isDeviceSecure()) {
            ivDeviceStatus.setImageResource(R.drawable.ico_item_check);
            tvDeviceScanIssuesNum.setText(R.string.payguard_result_ok);
            hasIssue = false;
        } else {
            ivDeviceStatus.setImageResource(R.drawable.ico_item_exclamation);
            tvDeviceScanIssuesNum.setText(R.string.payguard_result_issue);
            hasIssue = true;
        }
    }

    private void showScanComplete() {
        tvStatusFix.setText(R.string.payguard_scan_complete);
        startResultTimer();
    }

    /**
     * Chooses one of four outcomes from hasWifiIssue and hasIssue. With neither, the result is
     * saved, the app opened, a toast shown and the activity finished. Otherwise the result counts
     * are set (the Wi-Fi count takes wifiStatus, e.g. 2; the device count takes 1), the title,
     * text and icon are picked, the result is saved, and the checking card and scan frame give way
     * to the result card.
     */
    private void showResult() {
        Logger.print("real display result");
        AppResult appResult = new AppResult(targetPackage, appName);

        // Wi-Fi status 1 or 2 is reported as an issue
        boolean hasWifiIssue = (wifiStatus == 1 || wifiStatus == 2);

        if (!hasWifiIssue && !hasIssue) {
            PayGuardDataLayer.getInstance().addHistoryItem(appResult);
            launchApp(targetPackage);
            Toast.makeText(this, R.string.payguard_toast_ok, Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        // With both issues, the switch-net button is relabelled for the scan result page, which
        // onBtnSwitchNetClicked opens when wifiStatus is nonzero and hasIssue is set.
        if (hasWifiIssue && hasIssue) {
            appResult.setPuaCount(wifiStatus);
            appResult.setFakeCount(1);

            tvResultTitle.setText(R.string.payguard_wifi_device_issue_title);
            tvResultDesc.setText(R.string.payguard_wifi_device_issue_desc);
            btnSwitchNet.setText(R.string.payguard_view_scan_result_button);

            resultIcon.setImageResource(R.drawable.icon_pgmscan_wifi_yellow);
        } else if (hasWifiIssue) {
            appResult.setPuaCount(wifiStatus);
            tvResultTitle.setText(R.string.payguard_wifi_issue_title);

            String wifiName = NetworkUtils.getConnectedWifiSsid(this);
            // A missing SSID becomes an empty string, so the format call still gets an argument.
            if (null == wifiName)
                wifiName = "";
            String desc = String.format(getResources().getString(R.string.payguard_wifi_issue_desc), wifiName.toString());

            tvResultDesc.setText(desc);

            resultIcon.setImageResource(R.drawable.icon_pgmscan_wifi_yellow);
        } else if (hasIssue) {
            appResult.setFakeCount(1);
            tvResultTitle.setText(R.string.payguard_device_issue_title);
            tvResultDesc.setText(R.string.payguard_device_issue_desc);
            btnSwitchNet.setVisibility(View.GONE);

            resultIcon.setImageResource(R.drawable.icon_pgmscan_device_yellow);
        }

        // Issue outcomes are saved here after their counts are set; the no-issue case saved its
        // own entry before returning.
        PayGuardDataLayer.getInstance().addHistoryItem(appResult);

        animationViewScan.cancelAnimation();
        llCheckingCard.setVisibility(View.GONE);
        llResultCard.setVisibility(View.VISIBLE);
        frStatusScan.setVisibility(View.GONE);
        frStatusResult.setVisibility(View.VISIBLE);

        appIconYellow.setImageDrawable(appIconDrawable);

        playResultAnimation();
    }

    /**
     * Always shows the apps row as OK without reading any result from the app check, then moves on
     * to the completion label and result timer.
     */
    private void updateRiskStatus() {
        progressbarRiskScan.setVisibility(View.GONE);
        llRiskStatus.setVisibility(View.VISIBLE);
        tvRiskScan.setText(R.string.payguard_risk);

        ivRisk.setImageResource(R.drawable.ico_item_check);
        tvRiskScanIssues.setText(R.string.payguard_result_ok);

        showScanComplete();
    }

    private void openWifiSettings() {
        Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(wifiSettingsIntent);
    }

    private void openResultPage() {
        Intent resultIntent = new Intent(this, PayGuardResultActivity.class);
        startActivity(resultIntent);
    }

    /**
     * Each start method triggers its check, marks the stage as running and restarts the 600 ms
     * timer, so the stage stays on screen at least that long.
     */
    private void startWifiCheck() {
        ScanTrigger.getInstance().startWifiCheck(PayGuardLaunchingActivity.this);
        currentStep = stepStart;
        startScanTimer();
    }

    private void startDeviceCheck() {
        ScanTrigger.getInstance().startSafetyNetCheck(this);
        currentStep = stepDeviceScan;
        startScanTimer();

        scanIcon.setImageResource(R.drawable.icon_pgmscan_device);
    }

    private void startAppCheck() {
        ScanTrigger.getInstance().startAppCheck(this);
        currentStep = stepAppScan;
        startScanTimer();

        scanIcon.setImageResource(R.drawable.icon_pgmscan_apps);
    }

    /**
     * Replaces any pending timer with a single 600 ms countdown. When it finishes, it advances if
     * the stage's finish event already came (currentStep at a done value); otherwise it nulls
     * scanTimer so that onMessageEvent advances as soon as the event arrives. Example: a Wi-Fi
     * event at 200 ms waits until 600 ms, while an event at 900 ms is handled at once.
     */
    void startScanTimer() {
        if (null != scanTimer) {
            scanTimer.cancel();
            scanTimer = null;
        }
        scanTimer = new CountDownTimer(600, 600) {

            @Override
            public void onFinish() {
                Logger.print("scan timer finish");
                if (currentStep == stepWifiDone) {
                    updateWifiStatus();
                    startDeviceCheck();
                } else if (currentStep == stepSafetyDone) {
                    updateDeviceStatus();
                    startAppCheck();
                } else if (currentStep == stepAppDone) {
                    updateRiskStatus();
                } else {
                    scanTimer = null;
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        scanTimer.start();
        Logger.print("scan timer start");
    }

    /**
     * Cancels any earlier result timer, so showResult runs once, 600 ms after the last call.
     */
    void startResultTimer() {
        if (null != resultTimer) {
            resultTimer.cancel();
            resultTimer = null;
        }
        resultTimer = new CountDownTimer(600, 600) {

            @Override
            public void onFinish() {
                showResult();
                resultTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        resultTimer.start();
        Logger.print("result timer start");
    }

    @OnClick(R.id.btn_open_despite)
    public void onBtnOpenDespiteClicked() {
        launchApp(targetPackage);
        finish();
    }

    @OnClick(R.id.btn_switch_net)
    public void onBtnSwitchNetClicked() {
        // Wi-Fi and device issues together lead to the result page, a Wi-Fi issue alone to the Wi-Fi settings
        if (wifiStatus != 0 && hasIssue) {
            openResultPage();
        } else {
            // A wifiStatus of 0 returns without finishing, so the screen stays open.
            if (wifiStatus == 0)
                return;
            openWifiSettings();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before content is set, which is why it precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payguard_launching);
        // Binding needs the inflated layout, so it follows setContentView; the icon set below
        // relies on the static set by launch.
        ButterKnife.bind(this);

        getSupportActionBar().hide();
        appIcon.setImageDrawable(appIconDrawable);

        // Registering before the first check starts lets that check's finish event reach
        // onMessageEvent.
        EventBus.getDefault().register(this);

        startWifiCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and cancelling both timers stops events and timer callbacks from updating
        // views of a destroyed activity.
        EventBus.getDefault().unregister(this);

        if (null != scanTimer) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if (null != resultTimer) {
            resultTimer.cancel();
            resultTimer = null;
        }
    }

    /**
     * Events are delivered on the main thread, so this handler can touch views. Each finish action
     * moves currentStep to its done value; if the scan timer has already run out (null), the stage
     * advances here, otherwise the timer's onFinish does it. Unrecognised actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        String action = event.getAction();
        Logger.printTagged(logTag, "onMessageEvent: " + action);
        if (action.equals("action_payguard_wifi_check_finish")) {
            currentStep = stepWifiDone;
            if (null == scanTimer) {
                updateWifiStatus();
                startDeviceCheck();
            }
        } else if (action.equals("action_safetynet_finish")) {
            currentStep = stepSafetyDone;
            if (null == scanTimer) {
                updateDeviceStatus();
                startAppCheck();
            }
        } else if (action.equals("action_appcheck_finish")) {
            currentStep = stepAppDone;
            if (null == scanTimer) {
                updateRiskStatus();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playScanAnimation();
    }

    @OnClick(R.id.tv_close)
    public void onViewClicked() {
        finish();
    }
}
