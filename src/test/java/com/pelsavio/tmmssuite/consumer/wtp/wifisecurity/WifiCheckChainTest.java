package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pelsavio.billingsecurity.launcher.ScanTrigger;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.arp.ArpDetector;
import com.pelsavio.standin.StandInServer.Reply;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.rougeaccess.KarmaDetectService;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/**
 * The pay guard's Wi-Fi check runs the whole chain of WifiCheckService against loopback: the
 * portal probe, reachability, reverse DNS, the SSL-strip page, the karma scan and ARP.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCheckChainTest {

    private static final String PAGE = "<a href=\"https://a.example/\">a</a> <a href=\"https://b.example/\">b</a>";

    private StandInServer network(int portalStatus, String soa) throws Exception {
        StandInServer server = loopbackWifi("Lounge" + portalStatus, "02:00:00:00:0" + portalStatus % 10 + ":0" + soa.length() % 10, portalStatus, soa);
        WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, false);
        AppPrefs.setWifiCheckCurrentName("");
        return server;
    }

    /** Connects to a validated Wi-Fi whose probes (portal, DNS, SSL-strip page) the stand-in answers, with an empty ARP table. */
    static StandInServer loopbackWifi(String ssid, String bssid, int portalStatus, String soa) throws Exception {
        StandInServer server = StandInServer.get();
        // the ARP step reads this test's own (empty) table, not the machine's
        java.lang.reflect.Field arp = ArpDetector.class.getDeclaredField("arpTable");
        arp.setAccessible(true);
        arp.set(null, java.io.File.createTempFile("arp", "").getPath());
        System.setProperty("tmms.wifi.probe", server.baseUrl());
        server.route("/generate_204", req -> Reply.of(portalStatus, ""));
        server.route("/check.html", req -> Reply.ok(PAGE));
        server.route("/dns-query", req -> Reply.ok("{\"Status\":0,\"Authority\":[{\"type\":6,\"data\":\"" + soa + "\"}]}"));
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return server;
    }

    static boolean sawStart(Application app, Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        boolean ok = false;
        for (int i = 0; i < 150 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(ok);
    }

    /** Runs the pay guard's check to its end; true when it reached the karma scan. */
    private static boolean runCheck(BooleanSupplier beforeKarma) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        ScanTrigger.getInstance().startWifiCheck(app);
        waitFor(() -> sawStart(app, WifiCheckService.class));
        ServiceController<WifiCheckService> check = Robolectric.buildService(WifiCheckService.class).create().startCommand(0, 1);
        boolean[] karma = {false};
        try {
            waitFor(() -> !ScanTrigger.getInstance().wifiCheckRunning || (karma[0] = sawStart(app, KarmaDetectService.class)));
            if (karma[0]) {
                waitFor(beforeKarma);
                ServiceController<KarmaDetectService> scan = Robolectric.buildService(KarmaDetectService.class).create();
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                waitFor(() -> !ScanTrigger.getInstance().wifiCheckRunning);
                scan.destroy();
            }
            return karma[0];
        } finally {
            check.destroy();
        }
    }

    @Test
    public void cleanNetworkEndsSecure() throws Exception {
        StandInServer server = network(204, "ns1.google.com. dns-admin.google.com. facebook.com");
        int queries = server.received("/dns-query").size();

        assertTrue(runCheck(() -> server.received("/dns-query").size() == queries + 3));

        assertFalse(AppPrefs.getWifiCheckMitm());
        assertEquals(0, WifiSecurityState.getWifiCheckResult(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void spoofedDnsIsFlaggedAndPortalEndsEarly() throws Exception {
        network(204, "ns.rogue.example. admin.rogue.example. 1 7200 3600 1209600 300");
        runCheck(AppPrefs::getWifiCheckMitm);
        assertEquals(1, WifiSecurityState.getWifiCheckResult(RuntimeEnvironment.getApplication()));

        network(302, "ns1.google.com.");
        assertFalse(runCheck(() -> true));
        assertEquals(3, WifiSecurityState.getWifiCheckResult(RuntimeEnvironment.getApplication()));
    }
}
