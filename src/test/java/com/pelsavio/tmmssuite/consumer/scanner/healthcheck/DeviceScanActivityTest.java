package com.pelsavio.tmmssuite.consumer.scanner.healthcheck;

import static com.pelsavio.appreport.ReportTestSupport.findText;
import static com.pelsavio.appreport.ReportTestSupport.layout;
import static com.pelsavio.appreport.ReportTestSupport.refreshReport;
import static com.pelsavio.appreport.ReportTestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelsavio.appreport.activity.ReportDetailAppActivity;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanningResultActivity;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The security scan screen over four apps (one malware, two privacy risks, one clean): its counts and its report rows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = reset(true);
        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        String[] levels = {"com.scan.malware", "com.scan.leaky", "com.scan.nosy", "com.scan.clean"};
        for (int i = 0; i < levels.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = levels[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = levels[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            server.setReputation(MarsScanHelper.sha1(levels[i].getBytes()), i == 0 ? "ANDROIDOS_SCAN.A" : null,
                    i == 1 ? 3 : i == 2 ? 2 : 0, i == 1 || i == 2 ? 2 : 0);
        }
    }

    /** Starts the scan screen, waits for the scan's end and its usage row; returns the screen it opens. */
    private Intent scan() throws Exception {
        Robolectric.buildActivity(DeviceScanActivity.class).setup();
        for (int i = 0; i < 400 && !ended("ScanAgent"); i++) {
            Thread.sleep(50);
        }
        final CountDownLatch written = new CountDownLatch(1);
        AppExecutors.getInstance().getBackgroundExecutor().execute(written::countDown);
        written.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean ended(String thread) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(thread)) return false;
        }
        return true;
    }

    @Test
    public void resultsCountTheAppsAndFilesScanned() throws Exception {
        ScanSettings.getInstance().set(ScanSettings.sdcardSwitch, true);
        Intent results = scan();
        ScanningResultActivity a = Robolectric.buildActivity(ScanningResultActivity.class, results).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 apps and files checked", ((TextView) a.findViewById(R.id.tv_check_apps)).getText().toString());
    }

    @Test
    public void manualScanReachesTheReport() throws Exception {
        scan();
        refreshReport();
        Intent intent = new Intent(app, ReportDetailAppActivity.class).putExtra("time_frame_type", 3);
        RecyclerView list = Robolectric.buildActivity(ReportDetailAppActivity.class, intent).setup().get()
                .findViewById(R.id.recycler_scan);
        layout(list);
        TextView manual = findText(list, "Manual Scan");
        assertNotNull(manual);
        assertNotNull(findText((android.view.View) manual.getParent(), "4 apps scanned"));
    }

    @Test
    public void turningTheScreenMidScanOpensTheResultsOnce() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("tmms.server", "http://127.0.0.1:" + silent.getLocalPort());
        ServiceConfig.initString(null);
        ActivityController<DeviceScanActivity> c = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        silent.setSoTimeout(5000);
        Socket query = silent.accept();
        c.recreate();
        query.close();
        silent.close();
        System.setProperty("tmms.server", StandInServer.get().baseUrl());
        ServiceConfig.initString(null);
        for (int i = 0; i < 400 && !ended("ScanAgent"); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        int opened = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened += ScanningResultActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, opened);
    }
}
