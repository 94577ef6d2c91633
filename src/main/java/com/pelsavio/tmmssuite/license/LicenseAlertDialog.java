/*
 * Shows a license-expiry popup whose title, body and main button depend on the launching intent's
 * extras: safe-install mode, the expire-day value and a license status code. onCreate builds the
 * views, then sets the title and content, which rely on fields read in initViews. The main button
 * records a purchase source and opens an activation or extend-protection screen. In safe-install
 * mode, the cancel button first hands the held package file to the installer, asking for storage
 * permission when needed.
 */
package com.pelsavio.tmmssuite.license;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;

public class LicenseAlertDialog extends BaseActivity {

    /**
     * Set from the safe_install_flag extra. When true, the dialog is in install-blocked mode and
     * cancel passes installFilePath to the installer.
     */
    private boolean safeInstallFlag = false;
    private String installFilePath;
    /**
     * Zero selects the expires-today variant of the title and body; any other value selects the
     * has-expired variant.
     */
    private int expireDay = 0;

    private LinearLayout expireTodayLayout;
    private TextView expiredText;
    private TextView titleText;
    private TextView contentText;

    private Button okButton;

    private void initViews() {
        setContentView(R.layout.license_expire_alert);

        Intent intent = getIntent();
        this.safeInstallFlag = intent.getBooleanExtra("safe_install_flag", false);
        this.installFilePath = intent.getStringExtra("safe_install_filepath");
        expireDay = getIntent().getIntExtra("LICENSE_EXPIRE_DAY", 0);
        expireTodayLayout = (LinearLayout) findViewById(R.id.ll_expire_hint_today);
        expiredText = (TextView) findViewById(R.id.tv_expired);
        titleText = (TextView) findViewById(R.id.license_expire_title);
        contentText = (TextView) findViewById(R.id.license_expire_content);
        if (ProviderConfig.isFeatureEDisabled()) {
            expiredText.setTextSize(50);
        }
        LinearLayout background = (LinearLayout) findViewById(R.id.ll_bg_body_popup);
        background.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_body));

        Button cancelButton = (Button) findViewById(R.id.btn_license_expire_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Without storage permission, the request is made with code 100 and the dialog
                // stays open; onRequestPermissionsResult then finishes the install attempt and
                // closes it.
                if (safeInstallFlag) {
                    // make user allow android to access filesystem.
                    if (!PermissionUtil.hasPermission(LicenseAlertDialog.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ArrayList<String> permissionsList = new ArrayList<String>();
                        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        PermissionUtil.requestPermissions(LicenseAlertDialog.this, permissionsList.toArray(new String[permissionsList.size()]),
                                100);
                        return;
                    }

                    PackageUtils.installPackage(LicenseAlertDialog.this, installFilePath, true);
                }
                finish();
            }
        });

        okButton = (Button) findViewById(R.id.btn_license_expire_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The purchase is recorded with the fromExpireTodayDlg source whichever variant is
                // shown.
                LicenseStatus.recordPurchase(LicenseAlertDialog.this, "fromExpireTodayDlg");

                Intent intent = new Intent();
                // CESSP2 opens the activation key input screen; other configurations start
                // ExtendProtection by class name.
                if (ProviderConfig.isCESSP2()) {
                    intent.setClass(LicenseAlertDialog.this, InputAKActivity.class);
                } else {
                    intent.setClassName(LicenseAlertDialog.this,
                            "com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection");
                }
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Safe-install mode always uses the installer title with the expired marker; otherwise
     * expireDay chooses between the today layout and the expired marker.
     */
    private void updateTitle() {
        if (safeInstallFlag) {
            expireTodayLayout.setVisibility(View.GONE);
            expiredText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.pkgInstaller_expire_title);
        } else {
            if (expireDay == 0) {
                expireTodayLayout.setVisibility(View.VISIBLE);
                expiredText.setVisibility(View.GONE);
                titleText.setText(R.string.popup_license_expire_title);
            } else {
                expireTodayLayout.setVisibility(View.GONE);
                expiredText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.popup_license_has_expired_title);
            }
        }
    }

    /**
     * The button label is chosen first: CESSP2 gives activate, status "F" gives renew now, and
     * "T", null or any other status gives buy now. Safe-install mode then overrides both label and
     * body, so CESSP2 with safe install still shows buy now.
     */
    private void updateContent() {
        String content;
        String action = getString(R.string.buy_now);
        Intent intent = getIntent();
        String licenseStatus = intent.getStringExtra("LICENSE_STATUS");

        if (ProviderConfig.isCESSP2()) {
            action = getString(R.string.activate);
        } else if (licenseStatus != null) {
            if (licenseStatus.equals("T")) {
                action = getString(R.string.buy_now);
            } else if (licenseStatus.equals("F")) {
                action = getString(R.string.renew_now);
            }
        }
        if (safeInstallFlag) {
            content = getString(R.string.pkgInstaller_expired);
            action = getString(R.string.buy_now);
        } else {
            if (expireDay == 0) {
                // The chosen label is formatted into the body text, so the sentence names the same
                // action as the button.
                content = getString(R.string.popup_license_expire_content, action);
            } else {
                content = getString(R.string.popup_license_has_expired_content, action);
            }
        }

        Logger.debug("LicenseAlertDialog", content);
        okButton.setText(action);
        contentText.setText(content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, and content is set later in
        // initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ViewUtil.setupActivity(this);
        // initViews must run first, because updateTitle and updateContent read the fields and
        // views it assigns.
        initViews();
        updateTitle();
        updateContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 100 matches the request made by the cancel button.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (PackageUtils.isAllGranted(grantResults)) {
                    PackageUtils.installPackage(LicenseAlertDialog.this, installFilePath, true);
                } else {
                    try {
                        Toast.makeText(
                                LicenseAlertDialog.this,
                                getString(com.pelsavio.trendvpn.R.string.app_name) + "\n" + getString(R.string.pkgInstaller_not_work_title),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    Logger.error("LicenseAlertDialog",
                            "TMMS has no storage permission, could not pass the installation to system package installer");

                    // With permission denied, any pending install is cleared so it is not left
                    // waiting.
                    if (PackageUtils.hasPendingInstall()) {
                        PackageUtils.clearPendingInstall();
                    }
                }
                // The dialog closes whether or not permission was granted.
                finish();
            }
        }
    }

}
