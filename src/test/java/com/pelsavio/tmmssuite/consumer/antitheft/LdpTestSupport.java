package com.pelsavio.tmmssuite.consumer.antitheft;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.receiver.AntitheftReceiver;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Lost device protection tests: the signed-in, licensed device, the job pump and the stand-in server. */
public class LdpTestSupport {
    public static final String PASSWORD = "Secret-123";
    public static final String ACCOUNT_ID = "account-id-1";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInServer server = StandInServer.get();
    public final NetworkJobManager jobs;
    /** Services the app started other than the job service. */
    public final List<Intent> startedServices = new ArrayList<Intent>();
    private NetworkCommunicationService jobService;

    public LdpTestSupport() {
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        jobs = NetworkJobManager.getInstance(app);
        // Singletons that keep the system services of an earlier test's application.
        clearStatic(DeviceAdminUtil.class, "policyManager");
        clearStatic(DeviceAdminUtil.class, "adminComponent");
        clearStatic(AntitheftHelper.class, "appContext");
        clearStatic(AntitheftHelper.class, "jobManager");
        clearStatic(GpsLocationHelper.class, "locationManager");
        // The local broadcast manager outlives the test's application: a fresh one holds only the
        // command receiver, registered as TmmsSuiteConsumerApplication.registerLocalReceivers does.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        IntentFilter commands = new IntentFilter("com.pelsavio.tmmssuite.ConfirmCommandRequest.succ");
        commands.addCategory(app.getPackageName());
        LocalBroadcastManager.getInstance(app).registerReceiver(new AntitheftReceiver(), commands);
    }

    private static void clearStatic(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The owner signed in earlier and registered for push; the licence is as the sign-in left it (none bought). */
    public void signedIn() {
        jobs.setLoginInfo("auth-key-1", ACCOUNT_ID, HashUtil.hash(PASSWORD + ACCOUNT_ID, "SHA-256"));
        jobs.setAccount("owner@example.com");
        jobs.setFinishRegister(true);
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.setGcmRegistrationID("gcm-id-1");
        prefs.setLicenseStatus(new NetworkJobManager.LicenseInformation("0", "", "", "N"));
        AppPrefs.setLocate(true);
    }

    /** The app's accessibility service is on. */
    public void enableAccessibility() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
    }

    /** Device admin and the app's accessibility service are on, as the lock needs. */
    public void grantLockRights() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, TMMSDeviceAdminReceiver.class));
        enableAccessibility();
    }

    public ShadowLocationManager location() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Runs the started jobs and the main looper once. */
    public void pump() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ComponentName c = started.getComponent();
            if (c != null && c.getClassName().equals(NetworkCommunicationService.class.getName())) {
                if (jobService == null) {
                    jobService = Robolectric.buildService(NetworkCommunicationService.class).create().get();
                }
                jobService.onStartCommand(started, 0, 1);
            } else {
                startedServices.add(started);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps until the server has received a request under the path whose field has the value; returns its body. */
    public JSONObject awaitRequest(String path, String field, String value) throws Exception {
        for (int i = 0; i < 300; i++) {
            pump();
            for (StandInServer.Request request : server.received(path)) {
                JSONObject body = request.json();
                if (value.equals(body.optString(field))) {
                    return body;
                }
            }
        }
        fail("no request to " + path + " with " + field + "=" + value);
        return null;
    }

    /** Pumps until a service of the class has been started. */
    public Intent awaitService(Class<?> service) {
        for (int i = 0; i < 300; i++) {
            pump();
            for (Intent intent : startedServices) {
                if (intent.getComponent().getClassName().equals(service.getName())) {
                    startedServices.remove(intent);
                    return intent;
                }
            }
        }
        fail("not started: " + service.getName());
        return null;
    }
}
