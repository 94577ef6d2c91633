package com.pelsavio.optimizer.service;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;

import com.pelsavio.optimizer.OptimizerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptimizerServiceTest {

    private static void battery(Context context, int level) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryLevelIsTrackedAndTheLowBatteryAlertFiresOnceAtTheThreshold() {
        Context context = OptimizerTestSupport.startApp();
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        OptimizerService service = Robolectric.buildService(OptimizerService.class).create().get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        battery(context, 30);
        assertEquals(30, service.getBatteryStatus().getLevel());
        assertEquals(0, shadowOf(nm).size());

        battery(context, 24);
        assertNotNull(shadowOf(nm).getNotification(70001));
        nm.cancelAll();
        battery(context, 24);
        assertEquals(0, shadowOf(nm).size());
    }
}
