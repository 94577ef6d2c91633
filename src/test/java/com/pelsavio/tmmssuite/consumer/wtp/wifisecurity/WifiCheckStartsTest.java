package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.ScanTrigger;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.rougeaccess.KarmaDetectService;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui.WtpWifiAlertActivity;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui.WtpWifiCheckerActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;


/** The Wi-Fi check started from the checker screen and on unlock, on a clean loopback network. */
@RunWith(RobolectricTestRunner.class)
public class WifiCheckStartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StandInServer connect(String ssid, String bssid) throws Exception {
        StandInServer server = WifiCheckChainTest.loopbackWifi(ssid, bssid, 204, "ns1.google.com. dns-admin.google.com. facebook.com");
        WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, true);
        AppPrefs.setWifiCheckCurrentName("");
        WifiSecurityState.setCheckInProgress(false);
        ScanTrigger.getInstance().wifiCheckRunning = false;
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        return server;
    }

    @Test
    public void checkerScreenChecksOnOpenAndShowsASafeNetwork() throws Exception {
        StandInServer server = connect("CafeNet", "02:00:00:00:0c:01");
        int queries = server.received("/dns-query").size();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ActivityController<WtpWifiCheckerActivity> opened = Robolectric.buildActivity(WtpWifiCheckerActivity.class).setup();
        WtpWifiCheckerActivity screen = opened.get();
        assertTrue(WifiCheckChainTest.sawStart(app, WifiCheckService.class));

        ServiceController<WifiCheckService> check = Robolectric.buildService(WifiCheckService.class).create().startCommand(0, 1);
        Intent[] alert = {null};
        try {
            WifiCheckChainTest.waitFor(() -> WifiCheckChainTest.sawStart(app, KarmaDetectService.class));
            // the DNS step runs beside the others: let it end within this test
            WifiCheckChainTest.waitFor(() -> server.received("/dns-query").size() == queries + 3);
            ServiceController<KarmaDetectService> scan = Robolectric.buildService(KarmaDetectService.class).create();
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            WifiCheckChainTest.waitFor(() -> (alert[0] = shadowOf(app).getNextStartedActivity()) != null);
            scan.destroy();
        } finally {
            check.destroy();
        }
        assertEquals(WtpWifiAlertActivity.class.getName(), alert[0].getComponent().getClassName());
        Robolectric.buildActivity(WtpWifiAlertActivity.class, alert[0]).setup();

        String shown = ((TextView) screen.findViewById(R.id.tv_wifi_status_txt)).getText().toString();
        assertTrue(shown, shown.startsWith(String.format(screen.getString(R.string.wifi_status_safe), "CafeNet")));
        opened.destroy();
    }

    @Test
    public void unlockStartsTheCheckWhenTheCheckerIsOn() throws Exception {
        // pay guard stays off: its start-up would post to the main thread after this test
        PreferenceHelper.getInstance(app).setEulaAccepted(false);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class).create();
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        connect("HotelNet", "02:00:00:00:0c:02");

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(WifiCheckChainTest.sawStart(app, WifiCheckService.class));
        assertTrue(WifiSecurityState.isCheckInProgress());
        PreferenceHelper.getInstance(app).setEulaAccepted(false);
    }
}
