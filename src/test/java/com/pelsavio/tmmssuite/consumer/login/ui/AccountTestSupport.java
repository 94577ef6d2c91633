package com.pelsavio.tmmssuite.consumer.login.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the account tests: a device with no account, and the job service run by hand. */
public class AccountTestSupport {
    private static NetworkCommunicationService service;
    /** Actions of the services started since the last reset, in order. */
    public static final List<String> startedServices = new ArrayList<String>();

    /** No account, no licence from the server, the EULA as given; the server is the stand-in. */
    public static NetworkJobManager reset(boolean eulaAccepted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.get();
        // As the application does when it starts.
        ProviderConfig.setAppContext(app);
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        NetworkJobManager jobs = NetworkJobManager.getInstance(app);
        jobs.clearAll();
        PreferenceHelper.getInstance(app).setEulaAccepted(eulaAccepted);
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("", "", "", ""));
        service = null;
        pump();
        startedServices.clear();
        return jobs;
    }

    /** Hands the intents started for the job service to it and runs the main looper. */
    public static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(started.getAction() == null ? started.getComponent().getClassName() : started.getAction());
            if (!NetworkCommunicationService.class.getName().equals(started.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(NetworkCommunicationService.class).create().get();
            }
            service.onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    public static void pumpUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            pump();
        }
        assertTrue("timed out", done.call());
    }

    /** Runs the jobs until one of the actions is broadcast (locally or to the app), and returns it. */
    public static Intent await(String... actions) throws Exception {
        final Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(app.getPackageName());
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        try {
            pumpUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return got[0] != null;
                }
            });
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        return got[0];
    }

    /** Makes the account on the server, then signs the device out again. */
    public static void createAccount(NetworkJobManager jobs, String email, String password) throws Exception {
        jobs.startRegisterWithNewAccount(false, email, password, "Ann", "Lee", "", "036", "N");
        await("com.pelsavio.tmmssuite.start.ExtRegisterWithNewAccountRequest.succ");
        jobs.clearAll();
        pump();
    }
}
