package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

/**
 * Lists the security items the last Wi-Fi check looked at (interception, encryption) with the
 * result of each.
 */
public class WifiSecurityItemsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_security_items);
        setTitle(R.string.wifi_scan_result_title);
        ((TextView) findViewById(R.id.tv_wifi_mitm_desc)).setText(AppPrefs.getWifiCheckMitm()
                ? R.string.wifi_scan_result_risk_found_mitm : R.string.wifi_scan_result_no_risk_mitm);
        ((TextView) findViewById(R.id.tv_wifi_encrypt_desc)).setText(AppPrefs.getWifiCheckEncrypt()
                ? R.string.wifi_scan_result_no_risk_encrypt : R.string.wifi_scan_result_risk_found_encrypt);
    }
}
