package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockPhoneThread;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.ScreamActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote commands from the portal (push, ConfirmCommand, AntitheftReceiver) and what each one does. */
@RunWith(RobolectricTestRunner.class)
public class AntitheftReceiverTest {
    private LdpTestSupport ldp;

    @Before
    public void setUp() {
        ldp = new LdpTestSupport();
        ldp.signedInWithLicence();
    }

    @After
    public void tearDown() {
        LockPhoneThread.userInForeground = true;
    }

    @Test
    public void locateCommandUploadsWhereTheDeviceIs() throws Exception {
        ldp.location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ldp.pushCommand("tx-locate", "LOCATE");
        for (int i = 0; i < 300 && ldp.location().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            ldp.pump();
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setTime(System.currentTimeMillis());
        ldp.location().simulateLocation(fix);

        JSONObject report = ldp.awaitRequest("/tmpn/UpdateLocation", "DisplayName", "tx-locate");
        assertEquals("ED000", report.getString("Description"));
        assertEquals(25.033, Double.parseDouble(report.getString("Latitude")), 1e-9);
        assertEquals(121.565, Double.parseDouble(report.getString("Longitude")), 1e-9);
    }

    @Test
    public void locateWithFindMyDeviceOffReportsNoLocation() throws Exception {
        AppPrefs.setLocate(false);
        Intent command = new Intent("com.pelsavio.tmmssuite.ConfirmCommandRequest.succ").addCategory(ldp.app.getPackageName());
        com.pelsavio.tmmssuite.service.JobResult<Object> result = new com.pelsavio.tmmssuite.service.JobResult<Object>();
        result.result = new com.pelsavio.tmmssuite.service.ConfirmCommandRequest.RemoteCommand("LOCATE", "tx-off");
        command.putExtra("job_result", result);
        new AntitheftReceiver().onReceive(ldp.app, command);

        JSONObject report = ldp.awaitRequest("/tmpn/UpdateLocation", "DisplayName", "tx-off");
        assertEquals("ED000:1", report.getString("Description"));
        assertEquals("", report.optString("Latitude"));
    }

    @Test
    public void screamCommandSoundsTheAlarmUntilUnlocked() {
        AppPrefs.setScream(true);
        ldp.pushCommand("tx-scream", "SCREAM");
        Intent started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            ldp.pump();
            started = shadowOf(ldp.app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(ScreamActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ScreamActivity> scream = Robolectric.buildActivity(ScreamActivity.class, started).setup();
        AudioManager audio = (AudioManager) ldp.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(scream.get().isFinishing());

        LocalBroadcastManager.getInstance(ldp.app).sendBroadcast(new Intent("tmms.action.SCREAM_STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scream.get().isFinishing());
    }

    @Test
    public void wipeCommandErasesTheDeviceThroughDeviceAdmin() {
        ldp.grantLockRights();
        AppPrefs.setCanWipe(true);
        DevicePolicyManager dpm = (DevicePolicyManager) ldp.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ldp.pushCommand("tx-wipe", "WIPE");
        for (int i = 0; i < 300 && shadowOf(dpm).getWipeCalledTimes() == 0; i++) {
            ldp.pump();
        }
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        assertFalse(AppPrefs.getNeedWipe());
    }

    @Test
    public void wipeWithoutDeviceAdminStaysPending() {
        Intent wipe = new Intent("com.pelsavio.tmmssuite.WIPE").addCategory(ldp.app.getPackageName());
        AppPrefs.setNeedWipe(true);
        ldp.app.sendBroadcast(wipe);
        shadowOf(Looper.getMainLooper()).idle();
        DevicePolicyManager dpm = (DevicePolicyManager) ldp.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        assertTrue(AppPrefs.getNeedWipe());
    }

    @Test
    public void commandsWaitWhileAnotherUserIsInFront() {
        new AndroidUserSwitchReceiver().onReceive(ldp.app, new Intent(Intent.ACTION_USER_BACKGROUND));
        ldp.grantLockRights();
        AppPrefs.setNeedWipe(false);
        new AntitheftReceiver().onReceive(ldp.app, new Intent("com.pelsavio.tmmssuite.WIPE"));
        DevicePolicyManager dpm = (DevicePolicyManager) ldp.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
    }
}
