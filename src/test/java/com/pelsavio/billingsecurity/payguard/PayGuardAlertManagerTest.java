package com.pelsavio.billingsecurity.payguard;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.ui.BillingAlertActivity;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A protected app coming to the front is checked at once, and a risk opens the pay guard alert. */
@RunWith(RobolectricTestRunner.class)
public class PayGuardAlertManagerTest {
    private static final String BANK = "com.example.pgbank";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Singletons and the event bus as at the program's start (an earlier test's bus may hold undelivered posts). */
    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void waitFor(Duration step, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Installs an app whose main activity has the given category (launcher or home screen). */
    public static String install(Context app, String pkg, String category) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        return MarsScanHelper.fingerprint(app.getPackageManager().getPackageInfo(pkg, 0));
    }

    /** Usage access, overlay, accessibility and location, which pay guard asks for. */
    public static void grantServicePermissions(Application app) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A working Wi-Fi that the last Wi-Fi check found unencrypted. */
    private void openWifi(StandInServer server) {
        System.setProperty("tmms.wifi.probe", server.baseUrl());
        server.route("/generate_204", req -> StandInServer.Reply.of(204, ""));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"CafeOpen\"");
        shadowOf(info).setBSSID("02:00:00:00:14:03");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, true);
        WifiSecurityState.setCheckInProgress(false);
        WifiSecurityState.setSafeNetwork(true);
        AppPrefs.setWifiCheckEncrypt(false);
        AppPrefs.setWifiCheckMitm(false);
    }

    /** The first start of the program with pay guard usable, a finance app installed and an open Wi-Fi. */
    private StandInServer startMainService(String home) throws Exception {
        AppContextProvider.set(AppContextHolder.application, app);
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        NetworkJobManager.getInstance(app).setLicenseInfo(new NetworkJobManager.LicenseInformation("", "", "", ""));
        AppPrefs.setLastSafetynetTime(System.currentTimeMillis());
        AppPrefs.setLastSafetynetBasicintegrity(true);
        // an earlier test's service may still watch the foreground
        try {
            PayGuardAlertManager.getInstance(app).detach();
        } catch (IllegalArgumentException staleReceiver) {
            // its polling has stopped; the receiver went with the earlier test's application
        }
        clear(EventBus.class, "defaultInstance");
        clear(PayGuardAlertManager.class, "instance");
        clear(BillingAppHelper.class, "instance");
        clear(PayGuardDataLayer.class, "instance");

        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        String fingerprint = install(app, BANK, Intent.CATEGORY_LAUNCHER);
        server.setReputation(fingerprint, null, 0, 0);
        server.setCategory(fingerprint, "12007");
        if (home != null) {
            install(app, home, Intent.CATEGORY_HOME);
        }
        grantServicePermissions(app);
        openWifi(server);
        // launch counts the monitor saw before: the bank not yet opened
        app.getSharedPreferences("SHAREDPREFS_LAUNCH_COUNT", 0).edit().putInt(BANK, 0).commit();

        Robolectric.buildService(MainService.class).create();
        waitFor(Duration.ofMillis(200), () -> BillingAppHelper.getInstance().getBillingPackageNames().contains(BANK));
        shadowOf(app).clearNextStartedActivities();
        return server;
    }

    /** The usage stats show the package opened once, last used at the given time. */
    private void toFront(String pkg, long usedAt) throws Exception {
        UsageStats opened = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(usedAt - 5000).setLastTimeStamp(usedAt + 3600000).setLastTimeUsed(usedAt).build();
        UsageStats.class.getDeclaredField("mLaunchCount").setInt(opened, 1);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST, opened);
    }

    private static int scansOf(StandInServer server, String fingerprint) {
        int n = 0;
        for (StandInServer.Request r : server.received("/reputation")) {
            n += r.body.contains(fingerprint) ? 1 : 0;
        }
        return n;
    }

    private Intent alertShown() {
        Intent alert = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && BillingAlertActivity.class.getName().equals(i.getComponent().getClassName())) {
                alert = i;
            }
        }
        return alert;
    }

    @Test
    public void financeAppInFrontOnAnOpenWifiOpensTheWifiAlert() throws Exception {
        startMainService(null);
        assertEquals(BANK, BillingAppHelper.getInstance().getFinanceApps().get(0).packageName);

        toFront(BANK, System.currentTimeMillis());
        final Intent[] alert = new Intent[1];
        waitFor(Duration.ofMillis(200), () -> alert[0] != null || (alert[0] = alertShown()) != null);
        assertEquals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_net_unsafe", alert[0].getAction());
        BillingAlertActivity shown = Robolectric.buildActivity(BillingAlertActivity.class, alert[0]).setup().get();
        assertEquals(app.getString(R.string.payguard_wifi_issue_popup_title),
                ((TextView) shown.findViewById(R.id.tv_wifi_alert_title)).getText().toString());
    }

    @Test
    public void noAlertAfterTheUserWentBackToTheHomeScreen() throws Exception {
        String home = "com.example.pghome";
        StandInServer server = startMainService(home);
        String fingerprint = MarsScanHelper.fingerprint(app.getPackageManager().getPackageInfo(BANK, 0));
        final int scans = scansOf(server, fingerprint);
        long now = System.currentTimeMillis();
        toFront(BANK, now);
        // the app check is under way when the user presses home
        waitFor(Duration.ZERO, () -> scansOf(server, fingerprint) > scans);
        toFront(home, now + 1000);
        waitFor(Duration.ZERO, () -> home.equals(PayGuardAlertManager.foregroundPackage));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertNull(alertShown());
    }
}
