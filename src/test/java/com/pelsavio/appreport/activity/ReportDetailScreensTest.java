package com.pelsavio.appreport.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.DaoProvider;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.WifiRecordStoreFactory;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static com.pelsavio.appreport.ReportTestSupport.findText;
import static com.pelsavio.appreport.ReportTestSupport.layout;
import static com.pelsavio.appreport.ReportTestSupport.offMain;
import static com.pelsavio.appreport.ReportTestSupport.refreshReport;
import static com.pelsavio.appreport.ReportTestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** R3 to R6: each detail screen shows its chart and the rows of the records behind its card. */
@RunWith(RobolectricTestRunner.class)
public class ReportDetailScreensTest {
    private Application app;
    private long now;

    @Before
    public void setUp() throws Exception {
        app = reset(true);
        now = System.currentTimeMillis() - 1000;
    }

    private RecyclerView open(Class<? extends Activity> screen, int pageType) throws Exception {
        refreshReport();
        Intent intent = new Intent(app, screen).putExtra("time_frame_type", 3).putExtra("report_wtp_page_type", pageType);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_scan);
        layout(list);
        return list;
    }

    @Test
    public void appScanDetailListsEachScanWithItsThreats() throws Exception {
        offMain(new Runnable() {
            @Override
            public void run() {
                UsageRepositoryFactory.createScanStore(app).insertUsage(now / 1000, 1, 1, 0, 0, "PREINSTALLSCAN");
                ScanViewModelFactory.createScanHistoryScanner(app).addHistory("com.bad", "Bad", "/data/app/bad.apk",
                        now, 1, 3, null, 0, "ANDROIDOS_FAKE.A", null, null);
            }
        });
        RecyclerView list = open(ReportDetailAppActivity.class, 0);

        // header, then head and tail of the three scans and the one threat row
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("1 app scanned", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(findText(list, "Pre-install Scan"));
    }

    @Test
    public void appScanDetailNamesEachThreatByItsType() throws Exception {
        final String[] viruses = {"ANDROIDOS_RANSOM.B", "ANDROIDOS_FAKEAPP.A", "PUA.ANDROIDOS_ADS.A", "ANDROIDOS_SPY.A"};
        offMain(new Runnable() {
            @Override
            public void run() {
                UsageRepositoryFactory.createScanStore(app).insertUsage(now / 1000, 4, 4, 0, 0, "MANUALSCAN");
                for (int i = 0; i < viruses.length; i++) {
                    ScanViewModelFactory.createScanHistoryScanner(app).addHistory("com.bad" + i, "Bad" + i, "/data/app/bad" + i + ".apk",
                            now - i, 1, 3, null, 0, viruses[i], null, null);
                }
            }
        });
        RecyclerView list = open(ReportDetailAppActivity.class, 0);

        assertNotNull(findText(list, "bad0 is ransomware"));
        assertNotNull(findText(list, "bad1 is a fake app"));
        assertNotNull(findText(list, "bad2 is a potentially unwanted app"));
        assertNotNull(findText(list, "bad3 is malware"));
    }

    @Test
    public void webDetailListsTheBlockedPagesOfEachBrowser() throws Exception {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        chrome.applicationInfo.enabled = true;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(chrome);
        ComponentName main = new ComponentName(chrome.packageName, "com.android.chrome.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addIntentFilterForActivity(main, web);
        offMain(new Runnable() {
            @Override
            public void run() {
                UsageRepositoryFactory.createWrsStore(app).addUsageFromMillis(now, 3, 1, 0, 0, "com.android.chrome");
                WtpProvider.getRepository(app).addHistoryEntry("http://phish.example/login", "com.android.chrome", 0, 1, 3);
            }
        });
        RecyclerView list = open(ReportDetailWtpActivity.class, 1);

        assertEquals("Browsing", ((Activity) list.getContext()).getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(findText(list, "http://phish.example/login"));
    }

    @Test
    public void bankingDetailListsEachFindingOfAPayGuardCheck() throws Exception {
        offMain(new Runnable() {
            @Override
            public void run() {
                DaoProvider.historyDao(app).addHistory("com.bank", "Bank", 0, 1, 0, 2, now);
            }
        });
        RecyclerView list = open(ReportDetailPGMActivity.class, 0);

        assertEquals(4, list.getAdapter().getItemCount());
        assertNotNull(findText(list, "Device integrity at risk"));
        assertNotNull(findText(list, "Dangerous screen overlay"));
    }

    @Test
    public void wifiDetailListsTheRisksOfEachNetwork() throws Exception {
        offMain(new Runnable() {
            @Override
            public void run() {
                WifiRecordStoreFactory.createWifiRecordStore(app).saveWifiHistory("Cafe", 1, 1, 2, now);
            }
        });
        RecyclerView list = open(ReportDetailWifiActivity.class, 0);

        assertEquals(4, list.getAdapter().getItemCount());
        assertNotNull(findText(list, "Cafe"));
        assertNotNull(findText(list, app.getString(R.string.wifi_scan_result_risk_found_mitm)));
        assertNotNull(findText(list, app.getString(R.string.wifi_scan_result_risk_found_encrypt)));
    }
}
