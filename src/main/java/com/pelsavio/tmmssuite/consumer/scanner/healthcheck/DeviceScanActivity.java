package com.pelsavio.tmmssuite.consumer.scanner.healthcheck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.NetworkAlert4Cloud;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.scan.ScanCallback;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUtils;
import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.repository.MarsRecord;
import com.pelsavio.tmmssuite.antimalware.scandata.virusdb.ScanResultRepository;
import com.pelsavio.tmmssuite.antimalware.scaninfo.ThreatLabel;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanningResultActivity;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.util.List;

/**
 * The security scan screen every "scan now" opens. It refuses while a pattern update runs, asks
 * first when there is no network, runs ScanAgent with its progress shown, then stores the counts
 * the other screens read and opens the results.
 */
public class DeviceScanActivity extends AppCompatActivity implements ScanCallback {
    public static volatile boolean scanning;
    public static volatile boolean scanRequested;
    public static volatile boolean fromSecurityScan;

    private static final int REQUEST_OFFLINE = 1;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView itemText;
    private boolean cancelled;

    /** Makes the scanning flags follow the scan that really runs (none after a restart). */
    public static void updateScanState(Context context) {
        scanning = ScanAgent.isScanning();
        if (!scanning && AppPrefs.getScanning()) {
            AppPrefs.setScanning(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_scan);
        progressBar = (ProgressBar) findViewById(R.id.scanner_scan_progress);
        percentText = (TextView) findViewById(R.id.scanner_scan_percent);
        itemText = (TextView) findViewById(R.id.scanner_scan_item);
        findViewById(R.id.scanner_scan_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                ScanAgent agent = ScanAgent.getInstance();
                if (agent != null) {
                    agent.stopScan();
                }
            }
        });
        if (ScanAgent.isScanning()) {
            ScanAgent.getInstance().addListener(this);
        } else if (UpdatePatternAgent.getInstance().isUpdating()) {
            ScanUtils.startConflictDialog(this, 2);
            stop();
        } else if (ScanUtils.isNetworkAvailable()) {
            AppPrefs.setScanNetworkError(false);
            startScan();
        } else if (AppPrefs.getScanNetworkError()) {
            startScan();
        } else {
            startActivityForResult(new Intent(this, NetworkAlert4Cloud.class).putExtra("alert_type", 2), REQUEST_OFFLINE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OFFLINE) {
            if (resultCode == NetworkAlert4Cloud.RESULT_SCAN_ANYWAY) {
                AppPrefs.setScanNetworkError(true);
                startScan();
            } else {
                stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        ScanAgent agent = ScanAgent.getInstance();
        if (agent != null && isChangingConfigurations()) {
            agent.removeListener(this);
        }
        super.onDestroy();
    }

    private void startScan() {
        ScanAgent agent = ScanAgent.getOrCreateInstance(ScanAgent.FLAG_VIRUS | ScanAgent.FLAG_PRIVACY
                | ScanAgent.FLAG_HEALTH_CHECK);
        agent.addListener(this);
        if (!agent.startManualScan()) {
            agent.removeListener(this);
            ScanUtils.startConflictDialog(this, 2);
            stop();
            return;
        }
        scanning = true;
        AppPrefs.setScanning(true);
        AppPrefs.setSecurityScanCancel(false);
    }

    private void stop() {
        scanning = false;
        scanRequested = false;
        AppPrefs.setScanning(false);
        finish();
    }

    @Override
    public void onScanResult(final int percent, final String name, int current, int total, int risks, int status,
                             String path, String fingerprint) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(percent);
                percentText.setText(percent + "%");
                itemText.setText(name);
            }
        });
    }

    @Override
    public void onStateChanged(final ScanEvent event, int percent, int count, int risks) {
        if (event == ScanEvent.INIT) {
            return;
        }
        ScanAgent.getInstance().removeListener(this);
        saveResults(count, event == ScanEvent.ERROR_STOPPED);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DeviceScanActivity.this, ScanningResultActivity.class);
                if (event == ScanEvent.ERROR_STOPPED) {
                    intent.putExtra(cancelled ? "is_cancel" : "is_error_stopped", true);
                }
                startActivity(intent);
                stop();
            }
        });
    }

    /**
     * Stores what the status card, the result screen and the report read: the counts by the
     * protection level, what was scanned and the MANUALSCAN usage row.
     */
    private void saveResults(int scanned, boolean stopped) {
        ScanResultRepository virusStore = ScanViewModelFactory.getVirusRepository(this);
        List<MarsRecord> privacy = ScanViewModelFactory.getPrivacyRepository(this).getRecords();
        int viruses = virusStore.count();
        int level = AppPrefs.getScanProtectLevel();
        int high = viruses, medium = viruses, low = viruses, total = viruses;
        for (MarsRecord r : privacy) {
            int p = r.getPrivacyRiskLevel();
            high += p >= 3 ? 1 : 0;
            medium += p >= 2 ? 1 : 0;
            low += p >= 1 ? 1 : 0;
            total += ThreatLabel.isRisk(null, p, level) ? 1 : 0;
        }
        AppPrefs.setLastScanType(3);
        AppPrefs.setLastThreatScanNum(scanned);
        AppPrefs.setLastPrivacyScanNum(scanned);
        AppPrefs.setScanSdcard(ScanSettings.getInstance().get(ScanSettings.sdcardSwitch));
        AppPrefs.setLastThreatScanTime(System.currentTimeMillis());
        AppPrefs.setSecurityScanCancel(stopped && cancelled);
        AppPrefs.setScanHighRisks(high);
        AppPrefs.setScanMediumRisks(medium);
        AppPrefs.setScanLowRisks(low);
        AppPrefs.setScanTotalRisks(total);
        UsageRepositoryFactory.getScanRepository(this).recordUsage(System.currentTimeMillis(), scanned, viruses,
                high - viruses, 0, "MANUALSCAN");
    }
}
