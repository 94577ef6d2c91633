package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog;
import com.pelsavio.tmmssuite.antimalware.scan.NetworkAlert4Cloud;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;

/** "Scan now" on the scanner dashboard: the scan, the offline prompt, and the refusal during an update. */
@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent scanNow(ThreatScannerMain a) {
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.bt_scan).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void scanNowStartsScanAsksOfflineAndWaitsForUpdate() throws Exception {
        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        ActivityController<ThreatScannerMain> c = Robolectric.buildActivity(ThreatScannerMain.class, new Intent()).setup();
        ThreatScannerMain a = c.get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = scanNow(a);
        DeviceScanActivity.scanRequested = false;
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("security_scan", next.getStringExtra("is_source"));

        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("tmms.server", "http://127.0.0.1:" + silent.getLocalPort());
        ServiceConfig.initString(null);
        try {
            UpdatePatternAgent.getInstance().startUpdate(app, null, false);
            next = scanNow(a);
            assertEquals(ConflictDialog.class.getName(), next.getComponent().getClassName());
            assertEquals(2, next.getIntExtra("Au_Scan_Conflict_Type", 0));
        } finally {
            silent.setSoTimeout(5000);
            silent.accept().close();
            silent.close();
            System.setProperty("tmms.server", server.baseUrl());
            ServiceConfig.initString(null);
        }
        for (int i = 0; i < 400 && UpdatePatternAgent.getInstance().isUpdating(); i++) Thread.sleep(50);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        next = scanNow(a);
        assertEquals(NetworkAlert4Cloud.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("alert_type", 0));
        c.destroy();
    }
}
