package com.pelsavio.appreport.cache;

import android.app.Application;

import com.pelsavio.appreport.model.AppIconItem;
import com.pelsavio.billingsecurity.launcher.DaoProvider;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.WifiRecordStoreFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.pelsavio.appreport.ReportTestSupport.offMain;
import static com.pelsavio.appreport.ReportTestSupport.refreshReport;
import static com.pelsavio.appreport.ReportTestSupport.reset;
import static org.junit.Assert.assertEquals;

/** The report's counting rules over the app's own records. */
@RunWith(RobolectricTestRunner.class)
public class ReportDataManagerTest {
    private static final long DAY = 86400000L;
    private Application app;
    private long now;

    @Before
    public void setUp() throws Exception {
        app = reset(true);
        now = System.currentTimeMillis() - 1000;
    }

    @Test
    public void recordsCountInTheWindowsTheyFallIn() throws Exception {
        offMain(new Runnable() {
            @Override
            public void run() {
                WifiRecordStoreFactory.createWifiRecordStore(app).saveWifiHistory("Cafe", 1, 0, 1, now);
                WifiRecordStoreFactory.createWifiRecordStore(app).saveWifiHistory("Home", 0, 0, 0, now - 10 * DAY);
                WifiRecordStoreFactory.createWifiRecordStore(app).saveWifiHistory("Airport", 0, 1, 1, now - 20 * DAY);
            }
        });
        refreshReport();
        ReportDataManager data = ReportDataManager.getInstance();

        assertEquals(1, data.getUsageTotals(3)[5]);
        assertEquals(2, data.getUsageTotals(2)[5]);
        assertEquals(3, data.getUsageTotals(1)[5]);
        assertEquals(1, data.getThreatTotals(2)[5]);
        assertEquals(2, data.getThreatTotals(1)[5]);
        // the notification's totals are the 14-day ones
        assertEquals(2, data.getTotalScanCount());
        assertEquals(1, data.getTotalThreatCount());
        // today is the last bar of every window
        assertEquals(1, data.getWifiCounts(3)[6]);
        assertEquals(1, data.getWifiCounts(1)[29]);
        assertEquals(1, data.getWifiCounts(1)[9]);
        assertEquals(3, data.getWifiItems(1).size());
    }

    @Test
    public void payGuardRisksGiveOneIssuePerKindAndOneRowPerFinding() throws Exception {
        offMain(new Runnable() {
            @Override
            public void run() {
                // app risk 6 = malware + fake, Wi-Fi risk 1 = suspicious network
                DaoProvider.historyDao(app).addHistory("com.bank", "Bank", 1, 0, 6, 0, now);
            }
        });
        refreshReport();

        assertEquals(2, ReportDataManager.getInstance().getThreatTotals(3)[4]);
        ArrayList<AppIconItem> apps = ReportDataManager.getInstance().getBillingApps(3);
        assertEquals(1, apps.size());
        assertEquals(3, apps.get(0).getDetails().size());
    }

    @Test
    public void scanThreatsAreListedUnderTheScanThatFoundThem() throws Exception {
        offMain(new Runnable() {
            @Override
            public void run() {
                ScanViewModelFactory.createScanHistoryScanner(app).addHistory("com.bad", "Bad", "/data/app/bad.apk",
                        now, 1, 3, null, 0, "ANDROIDOS_FAKE.A", null, null);
                ScanViewModelFactory.createScanHistoryScanner(app).addHistory("com.worse", "Worse", "/data/app/worse.apk",
                        now, 1, 2, null, 0, "ANDROIDOS_RANSOM.A", null, null);
                ScanViewModelFactory.createScanHistoryScanner(app).addHistory("com.clean", "Clean", "/data/app/clean.apk",
                        now, 1, 2, "1", 2, null, null, null);
            }
        });
        refreshReport();
        ReportDataManager data = ReportDataManager.getInstance();

        assertEquals("com.bad", data.getScanItems(3).get(0).getPackageName());
        assertEquals(1, data.getScanItemsType2(3).size());
        assertEquals(0, data.getScanItemsType1(3).size());
        assertEquals(2, data.getThreatTotals(3)[0]);
    }
}
