/*
 * Runs the Wi-Fi check flow. It decides when to start WifiCheckService, and afterwards shows a
 * dialog-style alert for the connected network. checkAlertStatus is the static entry point: it
 * stops on the network whose SSID matches the stored check name, cancels any pending notification,
 * then either dismisses a visible alert or starts the service, throttled per BSSID. The service's
 * result arrives as an intent whose action selects between showing the alert and finishing. The
 * static isAlertShowing flag and lastAlertTimes map are shared across the process. The progress
 * flag in WifiSecurityState is set on service start and cleared, with a wifi_check_finish event,
 * on each path that ends a check.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import org.greenrobot.eventbus.EventBus;

import com.pelsavio.billingsecurity.payguard.PayGuardAlertManager;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiCheckService;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.WifiRecordStoreFactory;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.NetworkChecker;
import com.pelsavio.tmmssuite.drs.DrsReportHelper;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.UrlPendingRegistry;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WtpWifiAlertActivity extends BaseActivity {
    private static final String TAG = LogTagUtil.getTag(WtpWifiAlertActivity.class);

    /**
     * Set in onCreate and onResume, cleared in onDestroy. startAlertActivity reads it so that it
     * only relaunches an alert that is already up.
     */
    public static AtomicBoolean isAlertShowing = new AtomicBoolean(false);
    /**
     * Last alert start time in milliseconds, keyed by BSSID. It is never pruned, so it grows by
     * one entry per distinct BSSID seen.
     */
    private static Map<String, Long> lastAlertTimes = new HashMap<>();

    @BindView(R.id.btn_close)
    Button btnClose;
    @BindView(R.id.btn_open)
    Button btnOpen;
    @BindView(R.id.txt_name)
    TextView txtName;
    @BindView(R.id.wifi_alert_dialog)
    LinearLayout wifiAlertDialog;

    private boolean wifiStatus;
    private String mitmType;
    private String certIssuer;
    private boolean captivePortal;

    private void showAlertDialog() {
        String wifiAlertTitle = String.format(getResources().getString(R.string.wifi_alert_detail),
                NetworkUtils.getConnectedWifiSsid(this));
        txtName.setText(wifiAlertTitle);
        wifiAlertDialog.setVisibility(View.VISIBLE);
    }

    public static void checkAlertStatus(Context context) {
        final String wifiName = NetworkUtils.getConnectedWifiSsid(context);
        String trustedWifiName = AppPrefs.getWifiCheckCurrentName();
        // An empty SSID never matches, so it continues to the checks below. Only a non-empty SSID
        // equal to the stored name returns before the notification is cancelled.
        if (!TextUtils.isEmpty(wifiName) && wifiName.equals(trustedWifiName)) {
            return;
        }

        WifiAlertNotifier.cancelWifiAlert(context);

        if (FeatureGate.isEnabled(context, FeatureGate.FeatureType.WIFI_CHECKER) &&
                WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus)) {

            boolean connected = new NetworkChecker(context).isConnected();
            String bssid = NetworkUtils.getConnectedWifiBssid(context);

            Logger.debug("checkAlertStatus, Wifi Name: " + wifiName
                    + ", BSSID: " + bssid + ", wifi connected: " + connected);

            // Offline, screen on, or a pending URL for this BSSID: instead of checking, it sends
            // the safe action to a visible alert so that handleIntent finishes it. It also pushes
            // the current connection state to PayGuard.
            if (!connected
                    || ViewUtil.isScreenOn(context)
                    || UrlPendingRegistry.contains(bssid)) {
                Logger.warn("checkAlertStatus stopAlert, Wifi Name: " + wifiName
                        + ", BSSID: " + bssid);
                startAlertActivity(context);
                notifyNetworkState(context);
                return;
            }

            long now = System.currentTimeMillis();
            Long lastAlertTime = lastAlertTimes.get(bssid);
            if (lastAlertTime == null) {
                lastAlertTime = 0L;
            }

            // At most one check per BSSID per 1200 ms. Example: last start at 10,000 and now
            // 10,800 gives a gap of 800, which is skipped; now 11,500 gives 1,500, which starts a
            // check. The time is stored before startCheckService, which may still return early on
            // an empty SSID or BSSID.
            if (now - lastAlertTime > 1200L) {

                Logger.warn("checkAlertStatus showAlert, Wifi Name: " + wifiName
                        + ", BSSID: " + bssid);

                lastAlertTimes.put(bssid, now);
                startCheckService(context, wifiName, bssid);
            }
        }
    }

    private void saveScanRecord(final Context context, final String wifiName) {

        int wifiStatus = WifiSecurityState.getWifiStatus(context);
        // A set SSL-strip flag records mitm as 1. encrypt is inverted: it is 1 when the encrypted
        // flag is false.
        int mitm = WifiSecurityState.isSslStripFlag() ? 1 : 0;
        int encrypt = WifiSecurityState.isEncryptedFlag() ? 0 : 1;

        WifiRecordStoreFactory.createWifiRecordStore(context)
                .saveWifiHistory(wifiName, mitm, encrypt, wifiStatus, System.currentTimeMillis());
    }

    public static void startCheckService(Context ctx, String ssid, String bssid) {
        if (ctx == null || TextUtils.isEmpty(bssid) || TextUtils.isEmpty(ssid)) {
            return;
        }

        try {
            // The flag is set before startService. If startService throws either caught exception,
            // the flag is cleared and the finish event is posted, so listeners waiting on the
            // check are released.
            WifiSecurityState.setCheckInProgress(true);
            Intent intent = new Intent(ctx, WifiCheckService.class);
            ctx.startService(intent);
        } catch (IllegalStateException e) {
            Logger.error("Not allowed to start Wifi Check Service Intent");
            WifiSecurityState.setCheckInProgress(false);
            EventBus.getDefault().post(new WifiCheckEvent("wifi_check_finish"));
        } catch (SecurityException e) {
            e.printStackTrace();
            WifiSecurityState.setCheckInProgress(false);
            EventBus.getDefault().post(new WifiCheckEvent("wifi_check_finish"));
        }
    }

    private void handleIntent(Intent intent) {
        // PayGuard is updated before the intent is inspected, so this happens even for a null
        // intent.
        notifyNetworkState(this);

        if (intent == null) {
            Logger.error("[ERROR] intent null");
            finish();
            return;
        }
        final String action = intent.getAction();
        Logger.debug(action);
        // An empty action is only logged and falls through to finish, the same as the safe action.
        if (TextUtils.isEmpty(action)) {
            Logger.error("[ERROR] intent action null");
        } else if (action.equals("com.pelsavio.tmmssuite.action.wifi_scan_net_unsafe")) {
            // The unsafe result returns without finishing; finishScanCheck decides whether the
            // activity stays open. A missing key_wifi_status extra defaults to true.
            wifiStatus = intent.getBooleanExtra("key_wifi_status", true);
            mitmType = intent.getStringExtra("key_mitm_type");
            certIssuer = intent.getStringExtra("key_cert_issuer");
            captivePortal = intent.getBooleanExtra("key_wifi_captive_portal", false);
            finishScanCheck();
            return;
        } else if (action.equals("com.pelsavio.tmmssuite.action.wifi_scan_net_safe")) {
            // Safe result: nothing to show, just finish
        }
        finish();
    }

    private void closeActivity() {
        finish();
    }

    public static void startAlertActivity(Context context) {
        // Only acts when an alert is showing. The new-task flag is needed because context may not
        // be an activity, and a RuntimeException from startActivity is logged rather than thrown.
        if (isAlertShowing.get()) {
            Intent i = new Intent(context, WtpWifiAlertActivity.class);
            i.setAction("com.pelsavio.tmmssuite.action.wifi_scan_net_safe");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(i);
            } catch (RuntimeException e) {
                Logger.warn("start WtpWifiAlertActivity error");
                e.printStackTrace();
            }
        }
    }

    private void finishScanCheck() {
        final String wifiName = NetworkUtils.getConnectedWifiSsid(WtpWifiAlertActivity.this);

        if (wifiStatus) {
            final String bssid = NetworkUtils.getConnectedWifiBssid(WtpWifiAlertActivity.this);
            final String trustedWifi = AppPrefs.getWifiCheckCurrentName();

            // The alert is shown only when all of these hold: the SSID is non-empty and equals the
            // stored name, the screen is off, and the BSSID has no pending URL. Any other case
            // closes the activity.
            if (TextUtils.isEmpty(wifiName) || !wifiName.equals(trustedWifi) || ViewUtil.isScreenOn(this)
                    || UrlPendingRegistry.contains(bssid)) {
                closeActivity();
            } else {
                //if check MITM is enabled, then check if there is a captive portal on current network
                if (AppPrefs.getWifiCheckMitm()) {
                    showOrCloseAlert();
                } else {
                    // With the MITM check off, the notification is posted only when the encrypt
                    // check is also off, and the activity closes either way.
                    if (!AppPrefs.getWifiCheckEncrypt()) {
                        WifiAlertNotifier.showWifiAlert(this);
                    }
                    closeActivity();
                }
            }
        } else {
            closeActivity();
        }
        // Runs on every branch above, including those that only called finish, so each unsafe
        // result ends the check exactly here.
        WifiSecurityState.setCheckInProgress(false);
        EventBus.getDefault().post(new WifiCheckEvent("wifi_check_finish"));

        // wifiName is captured on the calling thread above, and the record and report are written
        // on the background executor using that value.
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (AppPrefs.getHelpImproveTmms()) {
                    if (DrsReportHelper.isReportDue()) {
                        NetworkJobManager.getInstance(WtpWifiAlertActivity.this).startDRSGetToken();
                    }
                }
                saveScanRecord(WtpWifiAlertActivity.this, wifiName);
                NetworkUtils.reportWifiConnection(WtpWifiAlertActivity.this, captivePortal, wifiStatus, mitmType, certIssuer);
            }
        });
    }

    private static void notifyNetworkState(Context context) {
        PayGuardAlertManager manager =
                PayGuardAlertManager.getInstance(context.getApplicationContext());
        if (manager != null && manager.isAttached()) {
            Handler handler = manager.getHandler();
            if (handler != null) {
                Message msg = new Message();
                // Message 1 carries key_net_connected. It is sent only when the manager exists, is
                // attached and has a handler; otherwise the call does nothing.
                msg.what = 1;
                Bundle data = new Bundle();
                NetworkChecker nc = new NetworkChecker(context);
                data.putBoolean("key_net_connected", nc.isConnected());
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }

    private boolean isNetworkConnected() {
        // On API 23 and later, a captive-portal network counts as not connected. Older versions
        // always report connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isConnected = !NetworkUtils.isCaptivePortalNetwork(this);
            Logger.debug(TAG, "current network is connected:" + isConnected);
            return isConnected;
        }
        return true;
    }

    private void showOrCloseAlert() {
        if (isNetworkConnected()) {
            showAlertDialog();
        } else {
            // Behind a captive portal the MITM check preference is switched off and the network is
            // marked not safe before closing, so no dialog is shown for it.
            AppPrefs.setWifiCheckMitm(false);
            WifiSecurityState.setSafeNetwork(false);
            closeActivity();
        }
    }

    @OnClick(R.id.btn_open)
    public void openWifiScanResult() {
        Intent scanResultIntent = new Intent(this, WifiScanResultActivity.class);
        scanResultIntent.putExtra("from_source", "wifi_alert");
        startActivity(scanResultIntent);
        // The alert closes once the scan result screen is launched; the from_source extra tells
        // that screen it came from the alert.
        finish();
    }

    @OnClick(R.id.btn_close)
    public void closeAlertDialog() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.info("WtpWifiAlertActivity onCreate");
        // Remove the title bar from this activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_alert_dialog);
        // Binding has to happen before handleIntent, because finishScanCheck may call
        // showAlertDialog, which writes to txtName and wifiAlertDialog.
        ButterKnife.bind(this);
        ViewUtil.setupWindow(this);

        handleIntent(getIntent());

        // Set after handleIntent, so it is true even when handleIntent has already called finish.
        // onDestroy sets it back to false.
        isAlertShowing.set(true);
    }

    @Override
    public void onDestroy() {
        Logger.info("WtpWifiAlertActivity onDestroy");
        super.onDestroy();
        // Clears the shared state on every exit. The finish event is posted again even if
        // finishScanCheck already posted it, so listeners may receive it twice.
        isAlertShowing.set(false);
        WifiSecurityState.setCheckInProgress(false);
        EventBus.getDefault().post(new WifiCheckEvent("wifi_check_finish"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so the alert can only be dismissed with its buttons or by
            // handleIntent.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch while the alert is open, such as the safe action from startAlertActivity, is
        // handled like a fresh start.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        Logger.info("WtpWifiAlertActivity onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.info("WtpWifiAlertActivity onResume");
        super.onResume();
        isAlertShowing.set(true);
    }
}
