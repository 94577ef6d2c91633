package com.pelsavio.billingsecurity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.pelsavio.billingsecurity.device.DeviceStatusChecker;
import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.billingsecurity.launcher.ScanTrigger;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pay Guard from the dashboard: the status card over the protected-app launcher. The first resume
 * runs the Wi-Fi, device and app checks in turn; the menu opens history and settings. With an
 * expired licence (isLicenseValid answers "expired") it opens the renewal prompt instead.
 */
public class PayGuardActivity extends TrackedActivity {
    public int wifiSecurityStatus = 0;
    public boolean deviceInsecure = false;
    private boolean checkStarted = false;
    private boolean messageHandlingEnabled = false;
    private PayGuardStatusController payGuardController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LicenseFacade.isLicenseValid(this)) {
            startActivity(new Intent(this, BillingExpiredAlertActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.payguard_main);
        EventBus.getDefault().register(this);
        payGuardController = new PayGuardStatusController(this, false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frag_launcher, new PayGuardLauncherFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (payGuardController == null) {
            return;
        }
        payGuardController.onResume();
        if (!checkStarted) {
            checkStarted = true;
            if (AppUtils.isServiceAvailable(this)) {
                messageHandlingEnabled = true;
                ScanTrigger.getInstance().startWifiCheck(this);
            } else {
                refreshState();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (payGuardController != null) {
            EventBus.getDefault().unregister(this);
            payGuardController.onDestroy();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        if (!messageHandlingEnabled) {
            return;
        }
        String action = event.getAction();
        if ("action_payguard_wifi_check_finish".equals(action)) {
            ScanTrigger.getInstance().startSafetyNetCheck(this);
        } else if ("action_safetynet_finish".equals(action)) {
            ScanTrigger.getInstance().startAppCheck(this);
        } else if ("action_appcheck_finish".equals(action)) {
            messageHandlingEnabled = false;
            refreshState();
        }
    }

    public void refreshState() {
        wifiSecurityStatus = WifiSecurityState.getWifiCheckResult(this);
        deviceInsecure = !DeviceStatusChecker.isDeviceSecure();
        payGuardController.refreshStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && AppUtils.isServiceAvailable(this)) {
            messageHandlingEnabled = true;
            ScanTrigger.getInstance().startWifiCheck(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.payguard_shortcut_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = null;
        if (item.getItemId() == R.id.payguard_history) {
            fragment = PayGuardHistoryFragment.newInstance(false);
        } else if (item.getItemId() == R.id.payguard_settings) {
            fragment = PayGuardSettingsFragment.newInstance(false);
        }
        if (fragment == null) {
            return super.onOptionsItemSelected(item);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_launcher, fragment)
                .addToBackStack(null).commit();
        return true;
    }
}
