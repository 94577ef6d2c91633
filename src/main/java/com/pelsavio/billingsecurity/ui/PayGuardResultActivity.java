package com.pelsavio.billingsecurity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.billingsecurity.device.DeviceStatusChecker;
import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.billingsecurity.model.AppResultAdapter;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

/**
 * What Pay Guard found: the Wi-Fi and device state and the risky protected apps.
 */
public class PayGuardResultActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payguard_result);
        RecyclerView apps = (RecyclerView) findViewById(R.id.rv_result_apps);
        apps.setLayoutManager(new LinearLayoutManager(this));
        apps.setAdapter(new AppResultAdapter(this, BillingAppHelper.getInstance().getVirusApps()));
        findViewById(R.id.btn_result_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        int wifiStatus = WifiSecurityState.getWifiCheckResult(this);
        boolean wifiRisk = wifiStatus == 1 || wifiStatus == 2;
        ((TextView) findViewById(R.id.tv_result_wifi)).setText(wifiRisk ? R.string.payguard_wifi_issue_title : R.string.payguard_result_ok);
        ((Button) findViewById(R.id.btn_result_wifi)).setVisibility(wifiRisk ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_result_device)).setText(
                DeviceStatusChecker.isDeviceSecure() ? R.string.payguard_result_ok : R.string.payguard_device_issue_title);
    }
}
