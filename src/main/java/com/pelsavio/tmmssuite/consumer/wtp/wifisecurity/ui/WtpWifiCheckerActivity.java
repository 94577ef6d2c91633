/*
 * Screen that turns the Wi-Fi checker on or off and shows the result for the connected network.
 * Each onResume calls refreshWifiState, which reads the SSID and connection and forces the setting
 * off when location access is missing. It then either starts a check through maybeStartCheck or
 * hides the status. startWifiCheck marks a check in progress, shows a progress dialog and starts
 * WifiCheckService; the wifi_check_finish event from EventBus dismisses the dialog, and dismissing
 * redraws the status through showWifiStatus and updateWifiStatus. The checker setting lives in the
 * shared WtpSettings singleton, which the switch, the alert bar and turnOffWhenLocationDenied all
 * write.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiCheckService;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.NetworkChecker;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.UrlPendingRegistry;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.tmmssuite.wtp.vm.TrustedWifiViewModel;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WtpWifiCheckerActivity extends TrackedMenuActivity {

    private static final String logTag = LogTagUtil.makeLogTag(WtpWifiCheckerActivity.class);
    @BindView(R.id.rl_wifi_checker_status)
    RelativeLayout mWifiCheckerStatus;
    @BindView(R.id.iv_wifi_status_icon)
    ImageView mWifiStatusIcon;
    @BindView(R.id.tv_wifi_status_txt)
    TextView mWifiStatusDesc;
    @BindView(R.id.tv_trusted_desc)
    TextView mTrustedDesc;
    @BindView(R.id.wifi_checker_switcher)
    Switcher mWifiCheckerSwitcher;
    @BindView(R.id.perm_alert_bar)
    RelativeLayout mPermAlertBar;
    @BindView(R.id.alert_msg)
    TextView mAlertMsg;

    private Context appContext = null;

    WtpSettings settingsStore;
    /**
     * Read in setupSwitcher and refreshWifiState; it is formatted into the status text and
     * compared with the last checked name in maybeStartCheck.
     */
    private String currentSsid;
    /**
     * Set from NetworkChecker by startWifiCheck and refreshWifiState; updateWifiStatus uses it to
     * pick the disconnected branch.
     */
    private boolean wifiConnected;

    /**
     * Non-null from showProgressDialog until dismissProgressDialog or onDestroy clears it;
     * showProgressDialog returns early while it is set, so dialogs never stack.
     */
    private ProgressDialog progressDialog = null;
    private TrustedWifiViewModel viewModel;

    /**
     * Switches the checker setting off on Android O and later when neither fine nor coarse
     * location permission is granted or no location provider is enabled; below O the setting is
     * left untouched.
     */
    public static void turnOffWhenLocationDenied(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!(PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    || PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
                    || !GpsLocationHelper.isAnyLocationEnabled()) {
                WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, false);
            }
        }
    }

    /**
     * Appends an underlined, clickable link that opens WifiScanResultActivity after the status
     * text; forFailure picks the learn_more label instead of wifi_status_result. It must run after
     * setText, because setText replaces the appended span, and LinkMovementMethod is what makes
     * the span react to taps.
     */
    private void appendLearnMoreLink(boolean forFailure) {
        String linkText = getResources().getString(R.string.wifi_status_result);
        if (forFailure) {
            linkText = getResources().getString(R.string.learn_more);
        }

        SpannableString spanStr = new SpannableString(linkText);
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent it = new Intent(WtpWifiCheckerActivity.this, WifiScanResultActivity.class);
                startActivity(it);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(WtpWifiCheckerActivity.this.getResources().getColor(R.color.scan_percent_blue));
                ds.setUnderlineText(true);
            }
        }, 0, linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mWifiStatusDesc.append(" ");
        mWifiStatusDesc.append(spanStr);
        mWifiStatusDesc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The listener stores the new state before anything else, so when it returns early to open the
     * permission screen the setting is still on; if access is still missing on the next resume,
     * refreshWifiState turns it back off. On M and later, missing permission or disabled location
     * opens AllowPermissionsActivity instead of starting a check.
     */
    private void setupSwitcher() {
        currentSsid = NetworkUtils.getConnectedWifiSsid(this);
        mWifiCheckerSwitcher.setOnCheckedChangeListener(new Switcher.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {

                settingsStore.set(WtpSettings.wifiCheckerStatus, isChecked);
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Checking for location permission.
                        if (!(PermissionUtil.hasPermission(WtpWifiCheckerActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                || PermissionUtil.hasPermission(WtpWifiCheckerActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        ) || !GpsLocationHelper.isAnyLocationEnabled()) {
                            openAllowPermissions();
                            return;
                        }
                    }

                    startWifiCheck();
                } else {
                    hideWifiStatus();
                }
            }
        });
        mWifiCheckerSwitcher.setChecked(settingsStore.get(WtpSettings.wifiCheckerStatus));
    }

    /**
     * Picks the icon, bubble and card look in priority order: not connected, network not safe,
     * both checks passed, then the failing cases. The padding is saved first and restored after
     * each setBackground, because a drawable background can replace the view's padding with its
     * own.
     */
    private void updateWifiStatus() {
        int padLeft, padTop, padRight, padBottom;

        padLeft = mWifiStatusDesc.getPaddingLeft();
        padTop = mWifiStatusDesc.getPaddingTop();
        padRight = mWifiStatusDesc.getPaddingRight();
        padBottom = mWifiStatusDesc.getPaddingBottom();

        Logger.info(logTag, "update wifi status:" + wifiConnected + ";" + NetworkUtils.getConnectedWifiName(this, false));

        if (!wifiConnected) {
            mWifiStatusDesc.setText(R.string.wifi_status_disconnected);
            mWifiStatusDesc.setBackground(null);
            mWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_gray));
            mWifiCheckerStatus.setBackgroundResource(R.drawable.bg_status_green);
            return;
        }
        else if (!WifiSecurityState.isSafeNetwork()) {
            mWifiStatusDesc.setText(R.string.wifi_status_no_internet);
            mWifiStatusDesc.setBackground(null);
            mWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_gray));
            appendLearnMoreLink(true);
            mWifiCheckerStatus.setBackgroundResource(R.drawable.bg_status_green);
            return;
        }

        int statusResId;
        String statusText = getResources().getString(R.string.wifi_status_safe);
        boolean pwpOn = ViewUtil.isPwpOn(this);

        // The bubble is green only when no MITM was found and encryption is on. statusText keeps the
        // "safe" text and is formatted below.
        if (!AppPrefs.getWifiCheckMitm() && AppPrefs.getWifiCheckEncrypt()) {
            mWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_green));
            mWifiStatusDesc.setBackground(getResources().getDrawable(R.drawable.bg_bubble_green));
            mWifiStatusDesc.setPadding(padLeft, padTop, padRight, padBottom);
            mWifiCheckerStatus.setBackgroundResource(R.drawable.bg_status_green);
        }
        else {
            // The BSSID is only used for the UrlPendingRegistry lookup below.
            String currentBssid = NetworkUtils.getConnectedWifiBssid(this);

            // With ViewUtil.isPwpOn true, a failed check is still drawn green with the PWP text
            // formatted with the SSID; the early return skips the shared formatting below.
            if (pwpOn) {
                statusResId = R.string.wifi_status_insecure_PWP_on;
                statusText = String.format(getResources().getString(statusResId), currentSsid);
                mWifiStatusDesc.setText(statusText);
                mWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_green));
                mWifiStatusDesc.setBackground(getResources().getDrawable(R.drawable.bg_bubble_green));
                mWifiStatusDesc.setPadding(padLeft, padTop, padRight, padBottom);
                mWifiCheckerStatus.setBackgroundResource(R.drawable.bg_status_green);
                appendLearnMoreLink(true);
                return;
            } else if (UrlPendingRegistry.contains(currentBssid)) {
                statusResId = R.string.wifi_status_trust_insecure;
            } else {
                statusResId = R.string.wifi_status_insecure;
            }

            statusText = getResources().getString(statusResId);
            mWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_yellow));
            mWifiStatusDesc.setBackground(getResources().getDrawable(R.drawable.bg_bubble_yellow));
            mWifiStatusDesc.setPadding(padLeft, padTop, padRight, padBottom);
            mWifiCheckerStatus.setBackgroundResource(R.drawable.bg_status_yellow);
        }

        // The safe, trust_insecure and insecure strings are each formatted with currentSsid here;
        // String.format ignores the SSID if a string has no placeholder.
        statusText = String.format(statusText, currentSsid);
        mWifiStatusDesc.setText(statusText);

        // Appended after setText so the link is not overwritten.
        appendLearnMoreLink(false);
    }

    /**
     * A check runs only on Wi-Fi. The in-progress flag is set before the service starts, and the
     * dialog stays up until the wifi_check_finish event. If startService throws, the flag is
     * cleared and the dialog dismissed.
     */
    private void startWifiCheck() {
        NetworkChecker networkChecker = new NetworkChecker(this);
        // Refreshed here because updateWifiStatus, reached through showWifiStatus on the
        // not-connected path, reads it.
        wifiConnected = networkChecker.isWifiConnected();

        if (wifiConnected) {
            showProgressDialog();
            try {
                WifiSecurityState.setCheckInProgress(true);
                Intent intent = new Intent(WtpWifiCheckerActivity.this, WifiCheckService.class);
                startService(intent);
            } catch (IllegalStateException e) {
                Logger.error(logTag,"Not allowed to start Wifi Check Service Intent");
                WifiSecurityState.setCheckInProgress(false);
                dismissProgressDialog();
            }
        } else {
            showWifiStatus();
        }
    }

    private void openAllowPermissions() {
        Intent it = new Intent(WtpWifiCheckerActivity.this, AllowPermissionsActivity.class);
        it.putExtra("is_source", "from_wifi_checker");
        startActivity(it);
    }

    /**
     * Cleared by the first check maybeStartCheck starts; after that an unsafe network alone no
     * longer triggers a check, only an SSID change does.
     */
    private boolean initialCheckPending = true;
    /**
     * Runs on every resume, re-checking location access on M and later each time, so permission
     * changes made elsewhere show up as the alert bar and a switched-off checker.
     */
    private void refreshWifiState() {

        currentSsid = NetworkUtils.getConnectedWifiSsid(this);
        NetworkChecker nc = new NetworkChecker(this);
        wifiConnected = nc.isWifiConnected();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!(PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                )
                || !GpsLocationHelper.isAnyLocationEnabled())
        ) {
            mPermAlertBar.setVisibility(View.VISIBLE);
            mAlertMsg.setText(R.string.main_action_location);
            settingsStore.set(WtpSettings.wifiCheckerStatus, false);
        } else {
            mPermAlertBar.setVisibility(View.GONE);
        }

        mWifiCheckerSwitcher.setChecked(settingsStore.get(WtpSettings.wifiCheckerStatus));

        // With the checker off, or a check already running, the status is hidden; in the running
        // case the finish event shows it again through dismissProgressDialog.
        if (!WifiSecurityState.isCheckInProgress()
                && WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus)) {
            maybeStartCheck();
        } else {
            hideWifiStatus();
        }

        // Removing first keeps repeated resumes from stacking observers on the list returned by
        // getWifiList; the observer writes the trusted network count into mTrustedDesc.
        viewModel.getWifiList().removeObservers(this);
        viewModel.getWifiList().observe(this, new Observer<List<TrustedWifiEntry>>() {
            public void showTrustedCount(@Nullable List<TrustedWifiEntry> trustedWifiList) {
                int trustedCount = trustedWifiList.size();
                mTrustedDesc.setText(String.format(getString(R.string.wifi_trusted_desc), trustedCount));

                Logger.info(logTag, "update history:" + trustedCount);
            }

            @Override
            public void onChanged(@Nullable List<TrustedWifiEntry> trustedWifiList) {
                showTrustedCount(trustedWifiList);
            }
        });
    }

    /**
     * Starts a check when the SSID is non-empty and differs from AppPrefs.getWifiCheckCurrentName,
     * or when the network is unsafe and initialCheckPending is still true, since && binds tighter
     * than ||. For example, SSID Cafe with stored name Home starts a check, while SSID Home with
     * stored name Home on a safe network just shows the stored result.
     */
    private void maybeStartCheck() {
        String lastCheckSsid = AppPrefs.getWifiCheckCurrentName();

        if (!TextUtils.isEmpty(currentSsid) && !currentSsid.equals(lastCheckSsid)
                || !WifiSecurityState.isSafeNetwork() && initialCheckPending) {
            startWifiCheck();
            initialCheckPending = false;
        } else {
            showWifiStatus();
        }
    }

    private void showWifiStatus() {
        mWifiStatusIcon.setVisibility(View.VISIBLE);
        mWifiStatusDesc.setVisibility(View.VISIBLE);

        updateWifiStatus();
    }

    private void hideWifiStatus() {
        mWifiStatusIcon.setVisibility(View.GONE);
        mWifiStatusDesc.setVisibility(View.GONE);
    }

    /**
     * Cancelling the dialog, or pressing the search key, finishes the activity; onKey returns
     * false so every key still gets its default handling.
     */
    private void showProgressDialog() {
        //Nothing need to do if the progress dialog is showing.
        if (progressDialog != null) {
            return;
        }

        Logger.info(logTag, "showProgressDlg again");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                WtpWifiCheckerActivity.this.finish();
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Close this activity when the search key is pressed.
                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    WtpWifiCheckerActivity.this.finish();

                return false;
            }
        });

        // Exceptions from show() are dropped; progressDialog stays set, so later calls still
        // return early until dismissProgressDialog clears it.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Clears progressDialog even if dismiss throws, then always redraws the status, so both the
     * finish event and a failed service start end with the status shown.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                progressDialog = null;
            }
        }

        showWifiStatus();
    }

    /**
     * Turns the setting on before opening the permission screen, so once access is granted the
     * next resume starts a check.
     */
    @OnClick(R.id.perm_alert_bar)
    public void clickActionBar() {
        settingsStore.set(WtpSettings.wifiCheckerStatus, true);
        openAllowPermissions();
    }

    /**
     * Views must be bound before setupSwitcher touches the switch, settingsStore must be assigned
     * before the listener or setChecked reads it, and viewModel must exist before onResume calls
     * refreshWifiState.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_checker_fragment_layout);
        ButterKnife.bind(this);
        getSupportActionBar().setTitle(R.string.wifi_checker);

        appContext = getApplicationContext();
        settingsStore = WtpSettings.getInstance();

        setupSwitcher();
        // Registration is what lets onMessageEvent receive the finish event of a check started
        // from this screen.
        EventBus.getDefault().register(this);

        viewModel = WtpProvider.getTrustedWifiViewModel(this);
    }

    /**
     * Unregisters so no finish event reaches a destroyed activity, and dismisses any open dialog
     * directly without redrawing the status.
     */
    @Override
    public void onDestroy() {
        Logger.info(logTag, "onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, which the dialog and view updates need;
     * event types other than wifi_check_finish are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiCheckEvent event) {
        if (event.getType().equals("wifi_check_finish")) {
            Logger.debug(logTag, "onMessageEvent: " + event.getType());
            dismissProgressDialog();
        }
    }

    @Override
    public void onResume() {
        Logger.info(logTag, "onResume");
        super.onResume();
        refreshWifiState();
    }

    @OnClick(R.id.ll_trusted_list)
    public void openTrustList() {
        Intent it = new Intent();
        it.setClass(this, WtpTrustedWifiActivity.class);
        startActivity(it);
    }
}
