package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.scan.ScanCallback;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingMessenger;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.CircleProgress;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.consumer.scanner.threat.FirstScanAlert;
import com.pelsavio.tmmssuite.consumer.scanner.threat.ThreatScannerMain;
import com.pelsavio.tmmssuite.consumer.tutorial.FirstTimeTipsActivity;
import com.pelsavio.tmmssuite.consumer.tutorial.PendingTipCounter;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Semaphore;

/** The dashboard: status header, cards, footer, menu and the entry points its helpers call. */
@RunWith(RobolectricTestRunner.class)
public class TmmsSuiteComMainEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NetworkJobManager jobs;

    @Before
    public void setUp() throws Exception {
        ProviderConfig.setAppContext(app);
        // what the application sets up at start
        PreferenceManager2.init(app);
        // a new install: the EULA accepted, no licence from the server
        jobs = AccountTestSupport.reset(true);
    }

    /** A licence that ended the given number of days ago. */
    private void expiredLicense(String bizType, int days) {
        long end = System.currentTimeMillis() / 1000 - days * 86400L;
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("", bizType, String.valueOf(end), "0"));
    }

    /** The dashboard after first use (the tips it opens then are tested on their own). */
    private TmmsSuiteComMainEntry start() {
        AppPrefs.markFirstUseDone();
        TmmsSuiteComMainEntry entry = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void firstUseOpensTheTipsUnlessTheCallerSkipsThem() {
        TmmsSuiteComMainEntry entry = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup().get();
        assertEquals(FirstTimeTipsActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        entry = Robolectric.buildActivity(TmmsSuiteComMainEntry.class,
                new Intent(app, TmmsSuiteComMainEntry.class).putExtra("NOT_DISPLAY_FIRSTTIP", true)).setup().get();
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
    }

    private View card(TmmsSuiteComMainEntry entry, int titleRes) {
        RecyclerView recycler = entry.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        String title = entry.getString(titleRes);
        for (int i = 1; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            TextView name = holder.itemView.findViewById(R.id.tv_feature_name);
            if (title.contentEquals(name.getText())) {
                return holder.itemView.findViewById(R.id.ll_feature_card);
            }
        }
        throw new AssertionError("no card " + title);
    }

    @Test
    public void statusHeaderShowsReadyToScanThenThingsToFix() {
        TmmsSuiteComMainEntry entry = start();
        assertEquals(TmmsSuiteComMainEntry.getInstance(), entry);
        TextView ok = entry.findViewById(R.id.tv_status_ok);
        assertEquals(entry.getString(R.string.status_action_ready), ok.getText().toString());

        AppPrefs.setLastThreatScanTime(System.currentTimeMillis());
        AppPrefs.setScanTotalRisks(3);
        entry.refreshStatus();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.ly_status_fix).getVisibility());
        int pending = PendingTipCounter.countPendingTips(app);
        assertTrue(pending >= 3);
        assertEquals(String.valueOf(pending), ((TextView) entry.findViewById(R.id.tv_risk_num)).getText().toString());
    }

    @Test
    public void scanButtonStartsTheDeviceScanOnlyWithTheScanFeature() {
        TmmsSuiteComMainEntry entry = start();
        entry.findViewById(R.id.btn_scan).performClick();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());

        PreferenceHelper.getInstance(app).setEulaAccepted(false);
        entry.findViewById(R.id.btn_scan).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void cardsOpenTheirScreensAndALockedCardOpensPremiumFeatures() {
        TmmsSuiteComMainEntry entry = start();
        card(entry, R.string.premium_security_scanner).performClick();
        assertEquals(FirstScanAlert.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        AppPrefs.setFirstScanAlert(true);
        card(entry, R.string.premium_security_scanner).performClick();
        assertEquals(ThreatScannerMain.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        // without a licence lost device protection is locked
        card(entry, R.string.antitheft_title).performClick();
        Intent premium = shadowOf(entry).getNextStartedActivity();
        assertEquals(PremiumFeaturesActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(entry.getString(R.string.antitheft_title), premium.getStringExtra("intent_extra_from"));
    }

    @Test
    public void footerOfAnExpiredTrialTellsItAndOffersToRenew() {
        expiredLicense("T", 3);
        TmmsSuiteComMainEntry entry = start();
        assertEquals(entry.getString(R.string.premium_features_expired_dashboard),
                ((TextView) entry.findViewById(R.id.tv_expire_date)).getText().toString());
        entry.findViewById(R.id.tv_extend_license).performClick();
        assertEquals(ExtendProtection.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuSettingsOpensSettings() {
        TmmsSuiteComMainEntry entry = start();
        entry.onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreeingToRateOpensTheStorePage() {
        TmmsSuiteComMainEntry entry = start();
        entry.showDialog(1017);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(entry).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().endsWith("id=" + app.getPackageName()));
        assertTrue(AppPrefs.getNeverShowRateRecommend());
    }

    @Test
    public void licenceAnswerIsHandledWithoutARunningTaskList() throws Exception {
        TmmsSuiteComMainEntry entry = start();
        expiredLicense("T", 3);
        com.pelsavio.tmmssuite.service.JobResult result = new com.pelsavio.tmmssuite.service.JobResult();
        result.result = jobs.getLicenseStatus();
        com.pelsavio.tmmssuite.service.NetworkCommunicationService.sendBroadCastJobResult(result,
                "com.pelsavio.tmmssuite.GetLicenseRequest.succ", app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(entry.getString(R.string.premium_features_expired_dashboard),
                ((TextView) entry.findViewById(R.id.tv_expire_date)).getText().toString());
    }

    @Test
    public void easyActivationSignsInWithTheSavedCredentialOfItsAddressOrAsksForThePassword() throws Exception {
        AccountTestSupport.createAccount(jobs, "eva.easy@example.com", "Secret-eva1");
        jobs.startCreateCredential(false, "eva.easy@example.com", "Secret-eva1");
        AccountTestSupport.await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        jobs.clearAll();
        AccountTestSupport.pump();
        AppPrefs.markFirstUseDone();
        Intent easy = new Intent(app, TmmsSuiteComMainEntry.class).putExtra("from_page", 4);

        // the link named an address with no saved credential: the password popup asks for it
        jobs.setPrefillEmail("other.easy@example.com");
        Robolectric.buildActivity(TmmsSuiteComMainEntry.class, easy).setup();
        final Intent[] popup = new Intent[1];
        AccountTestSupport.pumpUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && SignInTiPopupActivity.class.getName().equals(next.getComponent().getClassName())) {
                popup[0] = next;
            }
            return popup[0] != null;
        });
        assertEquals("other.easy@example.com", popup[0].getStringExtra("account"));

        // the link named the saved account: it chooses that credential and signs in with it
        jobs.setPrefillEmail("eva.easy@example.com");
        final int[] chosen = new int[1];
        android.content.BroadcastReceiver choice = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                chosen[0]++;
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        filter.addCategory(app.getPackageName());
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(choice, filter);
        Robolectric.buildActivity(TmmsSuiteComMainEntry.class, easy).setup();
        AccountTestSupport.pumpUntil(() -> jobs.isLogin() && chosen[0] == 1);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).unregisterReceiver(choice);
    }

    @Test
    public void storeWithoutBillingIsToldOnTheDashboard() {
        TmmsSuiteComMainEntry entry = start();
        BillingMessenger.sendBillingUnavailable();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(entry.getString(R.string.in_app_billing_unsupport_title), shadowOf(dialog).getTitle().toString());
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private static boolean ended(String thread) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(thread)) return false;
        }
        return true;
    }

    /** Holds the scan at its first result (50 %) until step is released. */
    private static ScanCallback holdAtFirstResult(final Semaphore step) {
        return new ScanCallback() {
            @Override
            public void onScanResult(int percent, String lastItem, int total, int count, int threatCount, int threatId, String className, String threatPath) {
                if (percent < 100) step.acquireUninterruptibly();
            }

            @Override
            public void onStateChanged(ScanEvent event, int percent, int count, int threatCount) {
            }
        };
    }

    /** Starts the device scan from the dashboard's button over two apps; back on the dashboard once the scan is held. */
    private TmmsSuiteComMainEntry dashboardWithHeldScan(Semaphore step) throws Exception {
        for (String name : new String[]{"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        AppPrefs.markFirstUseDone();
        ActivityController<TmmsSuiteComMainEntry> dashboard = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup();
        TmmsSuiteComMainEntry entry = dashboard.get();
        entry.findViewById(R.id.btn_scan).performClick();
        dashboard.pause();
        Robolectric.buildActivity(DeviceScanActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
        waitFor(step::hasQueuedThreads);
        dashboard.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void headerFollowsTheDeviceScanItStartedUntilTheScanEnds() throws Exception {
        final Semaphore step = new Semaphore(0);
        ScanCallback hold = holdAtFirstResult(step);
        ScanAgent agent = ScanAgent.getOrCreateInstance(ScanAgent.FLAG_VIRUS | ScanAgent.FLAG_PRIVACY);
        agent.addListener(hold);
        try {
            TmmsSuiteComMainEntry entry = dashboardWithHeldScan(step);
            assertEquals(View.VISIBLE, entry.findViewById(R.id.ly_status_scanning).getVisibility());
            assertEquals("60%", ((TextView) entry.findViewById(R.id.tv_percentage)).getText().toString());

            step.release();
            waitFor(() -> ended("ScanAgent"));
            shadowOf(Looper.getMainLooper()).idle();
            // scanned now: the header counts what is left to fix
            assertEquals(View.INVISIBLE, entry.findViewById(R.id.ly_status_scanning).getVisibility());
            assertEquals(View.VISIBLE, entry.findViewById(R.id.ly_status_fix).getVisibility());
        } finally {
            agent.removeListener(hold);
            step.release(10);
        }
    }

    @Test
    public void stopInTheHeaderStopsTheDeviceScan() throws Exception {
        final Semaphore step = new Semaphore(0);
        ScanCallback hold = holdAtFirstResult(step);
        ScanAgent agent = ScanAgent.getOrCreateInstance(ScanAgent.FLAG_VIRUS | ScanAgent.FLAG_PRIVACY);
        agent.addListener(hold);
        try {
            AppPrefs.setSecurityScanCancel(false);
            TmmsSuiteComMainEntry entry = dashboardWithHeldScan(step);
            entry.findViewById(R.id.tv_stop).performClick();
            assertTrue(AppPrefs.getSecurityScanCancel());
            step.release();
            waitFor(() -> ended("ScanAgent"));
        } finally {
            agent.removeListener(hold);
            step.release(10);
        }
    }

    @Test
    public void headerShowsAScheduledPatternUpdateUntilItEnds() throws Exception {
        // a server that takes the download request and never answers until closed
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("tmms.server", "http://127.0.0.1:" + silent.getLocalPort());
        ServiceConfig.initString(null);
        TmmsSuiteComMainEntry entry;
        try {
            entry = start();
            Robolectric.buildService(UpdatePatternService.class).create().startCommand(0, 1);
            waitFor(() -> UpdatePatternAgent.getInstance().getProgress() == 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, entry.findViewById(R.id.ly_status_updating).getVisibility());
            assertEquals(10, ((CircleProgress) entry.findViewById(R.id.scanning_progress)).getMainProgress());
            assertEquals(false, entry.findViewById(R.id.tv_stop).isClickable());
        } finally {
            silent.close();
            StandInServer.get();
            ServiceConfig.initString(null);
        }
        waitFor(() -> ended("UpdatePatternAgent"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, entry.findViewById(R.id.ly_status_updating).getVisibility());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.ly_status_ok).getVisibility());
    }
}
