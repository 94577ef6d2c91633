/*
 * Shows a dialog-style alert for one security finding, chosen by the launching intent's action: a
 * flagged installed app of four kinds, an unsafe network, an unsafe network device, or an unsafe
 * device. handleIntent turns the action and its extras into an AlertType kept in a static field,
 * and updateView fills the bound views from that field. The buttons and the details link then act
 * on the same field and on the stored package name. Views must be bound in onCreate before
 * handleIntent runs, because updateView writes into them.
 */
package com.pelsavio.billingsecurity.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanDetailActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.VirusAppInfo;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

/**
 * Back is swallowed in onKeyDown, so the alert is left only through its buttons or by an intent
 * that finishes it.
 */
public class BillingAlertActivity extends BaseActivity {
    private static final String TAG = LogTagUtil.makeTag(BillingAlertActivity.class);
    @BindView(R.id.tv_wifi_alert_title)
    TextView tvWifiAlertTitle;
    @BindView(R.id.img_icon)
    ImageView imgIcon;
    @BindView(R.id.txt_name)
    TextView txtName;
    @BindView(R.id.btn_open)
    Button btnOpen;
    @BindView(R.id.btn_close)
    Button btnClose;
    @BindView(R.id.app_name)
    TextView appName;
    @BindView(R.id.tv_adware_link)
    TextView tvAdwareLink;
    /**
     * Set only by the four app alerts, so network and device intents delivered to this instance
     * leave an earlier package in place; read by the uninstall button and the details link.
     */
    private String pkgName;
    private String appLabel;
    private String connectionName;
    /**
     * Static, so the current kind is shared by all instances and outlives the activity; on EMPTY
     * neither updateView nor the open button matches a branch.
     */
    private static AlertType alertType = AlertType.AlertFake;

    /**
     * The first four values share one app layout and the uninstall action; AlertNet,
     * AlertNetDevice and AlertDevice each have their own layout.
     */
    public enum AlertType {
        AlertFake,
        AlertRansomeware,
        AlertMalware,
        AlertPUA,
        AlertNet,
        AlertNetDevice,
        AlertDevice,
        EMPTY
    }

    /**
     * Returns the installed app's label, or null when the package is not installed. The label is
     * converted to String.
     */
    private String getAppLabel(String pkg) {
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return ai != null ? pm.getApplicationLabel(ai).toString() : null;
    }

    /**
     * Lets other code reset the shared kind without an instance; a later updateView then leaves
     * the views unchanged.
     */
    public static void clearAlertType() {
        alertType = AlertType.EMPTY;
    }

    /**
     * The four scan actions need a non-empty key_pkg_name extra; with it they resolve the label
     * and show the app alert, without it they log and fall through. Example: a malware scan action
     * carrying the extra shows AlertMalware, while the same action without it closes the activity.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            Logger.log("[ERROR] intent null");
            finish();
            return;
        }

        String action = intent.getAction();
        Logger.log("Billing Alert: " + action);
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_fake")) {
                pkgName = intent.getStringExtra("key_pkg_name");
                if (!TextUtils.isEmpty(pkgName)) {
                    appLabel = getAppLabel(pkgName);
                    showAlert(AlertType.AlertFake);
                    return;
                } else {
                    Logger.log("[ERROR] package name not set");
                }
            } else if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_ransomeware")) {
                pkgName = intent.getStringExtra("key_pkg_name");
                if (!TextUtils.isEmpty(pkgName)) {
                    appLabel = getAppLabel(pkgName);
                    showAlert(AlertType.AlertRansomeware);
                    return;
                } else {
                    Logger.log("[ERROR] package name not set");
                }
            } else if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_malware")) {
                pkgName = intent.getStringExtra("key_pkg_name");
                if (!TextUtils.isEmpty(pkgName)) {
                    appLabel = getAppLabel(pkgName);
                    showAlert(AlertType.AlertMalware);
                    return;
                } else {
                    Logger.log("[ERROR] package name not set");
                }
            } else if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_pua")) {
                pkgName = intent.getStringExtra("key_pkg_name");
                if (!TextUtils.isEmpty(pkgName)) {
                    appLabel = getAppLabel(pkgName);
                    showAlert(AlertType.AlertPUA);
                    return;
                } else {
                    Logger.log("[ERROR] package name not set");
                }
            } else if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_netdevice_unsafe")) {
                showNetDeviceAlert();
                return;
            } else if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_net_unsafe")) {
                // The connection name is used as given, with no emptiness check like the one on
                // the package name.
                connectionName = intent.getStringExtra("key_connection_name");
                showNetUnsafeAlert();
                return;
            } else if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_device_unsafe")) {
                showDeviceUnsafeAlert();
                return;
            } else {
                Logger.log("[ERROR] unknown intent action");
            }
        } else {
            Logger.log("[ERROR] intent action null");
        }
        // Reached only when no branch returned, so an alert that could not be built never stays on
        // screen.
        finish();
    }

    /**
     * Stores the type before updateView, which reads the static field rather than a parameter.
     */
    private void showAlert(AlertType type) {
        Logger.logWithTag(TAG, "alertFake");
        alertType = type;
        updateView();
    }

    private void showNetDeviceAlert() {
        Logger.logWithTag(TAG, "alertNetDevice");
        alertType = AlertType.AlertNetDevice;
        updateView();
    }

    private void showNetUnsafeAlert() {
        Logger.logWithTag(TAG, "alertNetUnsafe");
        alertType = AlertType.AlertNet;
        updateView();
    }

    private void showDeviceUnsafeAlert() {
        Logger.logWithTag(TAG, "alertDeviceUnsafe");
        alertType = AlertType.AlertDevice;
        updateView();
    }

    /**
     * App alerts differ only in title and show the uninstall button, the app name line and the
     * details link. The network alert formats connectionName into its text and offers the Wi-Fi
     * button, the network-device alert offers a results button, and the device alert hides the
     * open button. Every non-app branch hides appName and the link, so replacing an app alert
     * through onNewIntent leaves no app rows behind.
     */
    public void updateView() {
        if (AlertType.AlertFake == alertType || AlertType.AlertRansomeware == alertType || AlertType.AlertMalware == alertType || AlertType.AlertPUA == alertType) {
            if (AlertType.AlertFake == alertType) {
                this.tvWifiAlertTitle.setText(R.string.payguard_fake_app_title);
            } else if (AlertType.AlertRansomeware == alertType) {
                this.tvWifiAlertTitle.setText(R.string.payguard_ransomeware_app_title);
            } else if (AlertType.AlertMalware == alertType) {
                this.tvWifiAlertTitle.setText(R.string.payguard_malware_app_title);
            } else if (AlertType.AlertPUA == alertType) {
                this.tvWifiAlertTitle.setText(R.string.payguard_pua_app_title);
            }

            imgIcon.setImageResource(R.drawable.ico_app_status_yellow);
            txtName.setText(R.string.payguard_fake_app_desc);
            btnOpen.setText(R.string.payguard_fake_app_button_uninstall);
            btnOpen.setVisibility(View.VISIBLE);

            appName.setText(String.format(getResources().getString(R.string.fake_app_name), appLabel));
            appName.setVisibility(View.VISIBLE);
            tvAdwareLink.setVisibility(View.VISIBLE);
        } else if (AlertType.AlertNet == alertType) {
            this.tvWifiAlertTitle.setText(R.string.payguard_wifi_issue_popup_title);
            imgIcon.setImageResource(R.drawable.ico_wifi_status_yellow);
            final String descString = String.format(getResources().getString(R.string.payguard_wifi_issue_popup_desc), connectionName);
            txtName.setText(descString);
            btnOpen.setText(R.string.payguard_wifi_issue_button_switch);
            btnOpen.setVisibility(View.VISIBLE);
            appName.setVisibility(View.GONE);
            tvAdwareLink.setVisibility(View.GONE);
        } else if (AlertType.AlertNetDevice == alertType) {
            this.tvWifiAlertTitle.setText(R.string.payguard_wifi_device_popup_title);
            imgIcon.setImageResource(R.drawable.ico_wifi_status_yellow);
            txtName.setText(R.string.payguard_wifi_device_popup_desc);
            btnOpen.setText(R.string.payguard_view_scan_result_button);
            btnOpen.setVisibility(View.VISIBLE);
            appName.setVisibility(View.GONE);
            tvAdwareLink.setVisibility(View.GONE);
        } else if (AlertType.AlertDevice == alertType) {
            this.tvWifiAlertTitle.setText(R.string.payguard_device_issue_popup_title);
            imgIcon.setImageResource(R.drawable.ico_device_status_yellow);
            txtName.setText(R.string.payguard_device_issue_popup_desc);
            btnOpen.setVisibility(View.GONE);
            appName.setVisibility(View.GONE);
            tvAdwareLink.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btn_close)
    public void onBtnCloseClicked() {
        // Resets the shared kind so it no longer reports this alert after the dialog is gone.
        alertType = AlertType.EMPTY;
        this.finish();
    }

    /**
     * App alerts open the system uninstall screen for pkgName through ACTION_DELETE with a
     * package: URI, the network alert opens Wi-Fi settings, and the network-device alert opens
     * PayGuardResultActivity; each then finishes. AlertDevice and EMPTY have no branch, matching
     * the device layout that hides this button. Unlike close, this leaves alertType set.
     */
    @OnClick(R.id.btn_open)
    public void onBtnOpenClicked() {
        Intent intent = null;
        if (AlertType.AlertFake == alertType || AlertType.AlertRansomeware == alertType || AlertType.AlertMalware == alertType || AlertType.AlertPUA == alertType) {
            intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkgName));
            startActivity(intent);
            this.finish();
        } else if (AlertType.AlertNet == alertType) {
            intent = new Intent("android.settings.WIFI_SETTINGS");
            startActivity(intent);
            this.finish();
        } else if (AlertType.AlertNetDevice == alertType) {
            intent = new Intent(this, PayGuardResultActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * The no-title feature has to be requested before super.onCreate and setContentView, since
     * window features cannot change once content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billingsecurity_dialog);
        ViewUtil.initActivity(this);
        ButterKnife.bind(this);
        Logger.logWithTag(TAG, "onCreate");
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logWithTag(TAG, "onDestroy");
    }

    /**
     * Only back is consumed; every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logWithTag(TAG, "onNewIntent");
        // Runs before super and calls setIntent(), so getIntent() returns this newer intent if the
        // activity is recreated.
        setIntent(intent);
        // A new alert replaces the one on screen in place: handleIntent overwrites the fields and
        // redraws, or finishes this instance if the new intent is unusable.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        Logger.log("BillingAlertActivity onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Opens the scan details screen filled from the VirusAppInfo that BillingAppHelper holds for
     * pkgName; if it has no record, the tap does nothing. Unlike the buttons, this leaves the
     * dialog open.
     */
    @OnClick(R.id.tv_adware_link)
    public void onViewClicked() {
        final VirusAppInfo virusApp = BillingAppHelper.getInstance().findVirusApp(pkgName);
        if (virusApp != null) {
            final Intent intent = new Intent(this, ScanDetailActivity.class);
            intent.putExtra("KEY_VIRUS_NAME", virusApp.getVirusName());
            intent.putExtra("KEY_PACKAGE_NAME", virusApp.getPackageName());
            intent.putExtra("KEY_APP_NAME", virusApp.getAppName());
            intent.putExtra("KEY_LEAK_BITS", virusApp.getLeakBits());
            intent.putExtra("KEY_FILE_PATH", virusApp.getFilePath());
            intent.putExtra("KEY_TYPE", virusApp.getType());
            intent.putExtra("KEY_VIRUS_TYPE", virusApp.getVirusType());
            intent.putExtra("KEY_FLAG", "From PayGuard Alert");
            startActivity(intent);
        }
    }
}
