package com.pelsavio.tmmssuite.consumer.main.ui.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.Login4AntiThief;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The walkthrough lists what a feature needs, opens each settings screen and finishes once all is granted. */
@RunWith(RobolectricTestRunner.class)
public class AllowPermissionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AllowPermissionsActivity> controller;

    @Before
    public void setUp() {
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
    }

    @After
    public void tearDown() {
        // Ends the background poll.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private AllowPermissionsActivity open(String source) {
        Intent intent = new Intent(app, AllowPermissionsActivity.class).putExtra("is_source", source);
        controller = Robolectric.buildActivity(AllowPermissionsActivity.class, intent).setup();
        return controller.get();
    }

    // Runs the main looper in steps while the poll thread and the animation loader work.
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void deniedStorageKeepsAskingAndGrantedStorageCompletes() throws Exception {
        final AllowPermissionsActivity a = open("from_collect_log");
        ListView list = (ListView) a.findViewById(R.id.listview_result_item);
        assertEquals(1, list.getAdapter().getCount());
        View allow = a.findViewById(R.id.btn_allow);
        assertEquals(View.VISIBLE, allow.getVisibility());

        allow.performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(a.getString(R.string.permission_toast_storage), ShadowToast.getTextOfLatestToast());

        // Back from settings without the grant: still asking.
        controller.pause().resume();
        assertEquals(View.VISIBLE, allow.getVisibility());
        assertFalse(a.isFinishing());

        // Granted in settings: the poll brings the screen back, which plays the completion and closes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Intent[] back = new Intent[1];
        waitFor(() -> (back[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertNotNull(back[0]);
        assertEquals(AllowPermissionsActivity.class.getName(), back[0].getComponent().getClassName());
        controller.pause().newIntent(back[0]).resume();
        assertEquals(View.GONE, allow.getVisibility());
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
    }

    // Call blocking needs Do Not Disturb access and the phone permission before it is complete.
    @Test
    public void callBlockingListsItsPermissions() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        AllowPermissionsActivity a = open("from_call_blocking");
        assertEquals(2, ((ListView) a.findViewById(R.id.listview_result_item)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_allow).getVisibility());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.btn_allow).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    // Lost device protection with everything granted still needs a signed-in account first.
    @Test
    public void ldpWithAllGrantedAsksForSignIn() throws Exception {
        // DeviceAdminUtil keeps the first test's policy manager.
        java.lang.reflect.Field pm = DeviceAdminUtil.class.getDeclaredField("policyManager");
        pm.setAccessible(true);
        pm.set(null, null);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, "com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver"));

        AllowPermissionsActivity a = open("from_ldp");
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(Login4AntiThief.class.getName(), login.getComponent().getClassName());
        assertEquals("from_ldp", login.getStringExtra("is_source"));
        assertTrue(a.isFinishing());
    }
}
