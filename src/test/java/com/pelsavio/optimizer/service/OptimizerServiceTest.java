package com.pelsavio.optimizer.service;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptimizerServiceTest {

    private static void battery(Context context, int level) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new install holds no valid licence, and the optimizer's alerts need one: the level is tracked, no alert fires. */
    @Test
    public void batteryLevelIsTrackedAndTheLowBatteryAlertStaysBehindTheLicence() {
        Context context = OptimizerTestSupport.startApp();
        // An earlier test's licence outlives it in the job manager: back to a new install's.
        NetworkJobManager.getInstance(context).setLicenseInfo(new NetworkJobManager.LicenseInformation("", "", "", ""));
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        OptimizerService service = Robolectric.buildService(OptimizerService.class).create().get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        battery(context, 30);
        assertEquals(30, service.getBatteryStatus().getLevel());
        assertEquals(0, shadowOf(nm).size());

        battery(context, 24);
        assertEquals(24, service.getBatteryStatus().getLevel());
        assertNull(shadowOf(nm).getNotification(70001));
    }
}
