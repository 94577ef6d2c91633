package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs from NetworkJobManager.startXxx through NetworkCommunicationService, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobManagerTest {
    private StandInServer server;
    private Application app;
    private NetworkJobManager jobs;
    private NetworkCommunicationService service;

    @Before
    public void setUp() {
        server = StandInServer.get();
        app = RuntimeEnvironment.getApplication();
        jobs = NetworkJobManager.getInstance(app);
    }

    /** Hands the intents the app started for NetworkCommunicationService to it and runs the main looper a while. */
    private void pump() throws InterruptedException {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(NetworkCommunicationService.class).create().get();
            }
            service.onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Waits for a broadcast of one of the actions. */
    private Intent await(String... actions) throws Exception {
        final Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        filter.addCategory(app.getPackageName());
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.registerReceiver(receiver, filter);
        try {
            for (int i = 0; i < 500 && got[0] == null; i++) {
                pump();
            }
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            app.unregisterReceiver(receiver);
        }
        assertNotNull("no broadcast of " + actions[0], got[0]);
        return got[0];
    }

    /** The job layer's retry alarm (the application sets alarms of its own). */
    private static PendingIntent retryAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "com.pelsavio.job.retry".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    private Object result(Intent intent) {
        return JobResult.getJobResult(intent.getExtras()).result;
    }

    private void createAccount(String email, String password) throws Exception {
        jobs.startRegisterWithNewAccount(false, email, password, "Ann", "Lee", "", "036", "N");
        await("com.pelsavio.tmmssuite.start.ExtRegisterWithNewAccountRequest.succ");
    }

    @Test
    public void createdAccountSignsInWithItsPassword() throws Exception {
        createAccount("ann@example.com", "Secret-123");
        jobs.startCreateCredential(false, "ann@example.com", "Secret-123");
        Intent done = await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ", "com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        assertEquals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ", done.getAction());
        assertTrue(result(done) instanceof NetworkJobManager.LicenseInformation);
        assertEquals("ann@example.com", jobs.getAccount());
        assertTrue(jobs.isLogin());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        createAccount("bob@example.com", "Secret-456");
        jobs.startCreateCredential(false, "bob@example.com", "secret-456");
        Intent done = await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ", "com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
        assertEquals("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro", done.getAction());
        assertEquals(95000505, result(done));
        assertFalse(jobs.isLogin());
    }

    @Test
    public void activationKeyIsRefused() throws Exception {
        jobs.startExtendLicenseByAK(false, "ABCD-EFGH-IJKL-MNOP-QRST");
        Intent done = await("com.pelsavio.tmmssuite.ExtendLicenseByACRequest.succ", "com.pelsavio.tmmssuite.ExtendLicenseByACRequest.erro");
        assertEquals("com.pelsavio.tmmssuite.ExtendLicenseByACRequest.erro", done.getAction());
        assertEquals(98000004, result(done));
        assertEquals("", jobs.getLatestAK());
    }

    @Test
    public void refusedLicenceSyncKeepsTheStoredLicence() throws Exception {
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("0", "T", "4102444800", "N"));
        jobs.startGetLicense(true);
        Intent done = await("com.pelsavio.tmmssuite.GetLicenseRequest.succ", "com.pelsavio.tmmssuite.GetLicenseRequest.erro");
        assertEquals("com.pelsavio.tmmssuite.GetLicenseRequest.erro", done.getAction());
        assertEquals(98000004, result(done));
        assertTrue(jobs.getLicenseStatus().isEquals4Key(new NetworkJobManager.LicenseInformation("0", "T", "4102444800", "N")));
        assertFalse(server.received("/license/GetLicense").isEmpty());
    }

    @Test
    public void remoteCommandIsConfirmedRunAndAcknowledged() throws Exception {
        createAccount("cat@example.com", "Secret-789");
        jobs.startCreateCredential(false, "cat@example.com", "Secret-789");
        await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        AppPrefs.init(app);
        AppPrefs.setLocate(true);
        server.queueCommand("tx-42", "LOCATE");
        NetworkCommunicationService.runIntentInService(app,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("transactionid", "tx-42"));
        Intent done = await("com.pelsavio.tmmssuite.ConfirmCommandRequest.succ");
        ConfirmCommandRequest.RemoteCommand command = (ConfirmCommandRequest.RemoteCommand) result(done);
        assertEquals("LOCATE", command.commandString);
        for (int i = 0; i < 250 && server.received("/tmpn/AcceptedCommand").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(server.received("/tmpn/AcceptedCommand").get(0).body.contains("tx-42"));
    }

    @Test
    public void jobIsRetriedAfterRecoverableErrorAndDroppedAfterUnrecoverable() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        server.route("/tmpn/SyncPassword", new StandInServer.Route() {
            @Override
            public StandInServer.Reply handle(StandInServer.Request req) {
                int n = calls.incrementAndGet();
                return n == 1 ? StandInServer.Reply.of(503, "busy")
                        : n == 2 ? StandInServer.Reply.ok("{\"responseCode\":\"200\"}")
                        : StandInServer.Reply.ok("{\"responseCode\":\"95000610\"}");
            }
        });
        JobStore store = JobStore.getInstance(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        String id = jobs.startSyncPasword(true);
        for (int i = 0; i < 500 && retryAlarm(alarms) == null; i++) {
            pump();
        }
        assertEquals("status_waitretry", store.getJob(id).status);
        retryAlarm(alarms).send();
        await("com.pelsavio.tmmssuite.SyncPasswordRequest.succ");
        assertFalse(store.hasJob(id));

        String second = jobs.startSyncPasword(true);
        Intent done = await("com.pelsavio.tmmssuite.SyncPasswordRequest.erro");
        assertEquals(95000610, result(done));
        assertFalse(store.hasJob(second));
        assertEquals(3, calls.get());
    }
}
