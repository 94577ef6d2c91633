package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

/**
 * Shown the first time the security scanner card is opened: offers a first scan of the device.
 * Either answer marks the alert as seen, so later taps open the scanner screen directly.
 */
public class FirstScanAlert extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs.setFirstScanAlert(true);
        new AlertDialog.Builder(this)
                .setMessage(R.string.main_threat_scanner_desc)
                .setPositiveButton(R.string.scan_device_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(FirstScanAlert.this, DeviceScanActivity.class));
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(FirstScanAlert.this, ThreatScannerMain.class));
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
