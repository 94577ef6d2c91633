package com.pelsavio.optimizer.alert;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LowBatteryNotifierTest {

    private static void memory(Context context, long availMiB) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4096L * 1024 * 1024;
        info.availMem = availMiB * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** The scheduled check MainService starts, run as its executor would. */
    private static void check(Context context, long availMiB) {
        memory(context, availMiB);
        LowBatteryNotifier.getInstance(context).new SchedulerTask().run();
    }

    /**
     * A new install's licence is only the EULA's local one: before the EULA nothing is checked;
     * after it, memory turning low gives one alert that opens the optimizer, and none again within a day.
     */
    @Test
    public void memoryTurningLowAlertsOnceADayOnceTheEulaIsAccepted() {
        Context context = OptimizerTestSupport.startApp();
        NetworkJobManager.getInstance(context).setLicenseInfo(new NetworkJobManager.LicenseInformation("", "", "", ""));
        ReflectionHelpers.setStaticField(BatteryModel.class, "instance", null);
        ReflectionHelpers.setStaticField(LowBatteryNotifier.class, "lastCheckTime", 0L);
        ReflectionHelpers.setStaticField(LowBatteryNotifier.class, "lowMemoryPending", false);
        AppPrefs.setLastLowMemNotiTime(0);
        AppPrefs.setOptimizerTotalMemorySize(0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        PreferenceHelper.getInstance(context).setEulaAccepted(false);
        check(context, 1024);
        check(context, 100);
        assertNull(shadowOf(nm).getNotification(70001));

        PreferenceHelper.getInstance(context).setEulaAccepted(true);
        check(context, 100);
        assertNull("memory already low at the first look gives no alert", shadowOf(nm).getNotification(70001));
        check(context, 1024);
        check(context, 100);
        Notification alert = shadowOf(nm).getNotification(70001);
        assertEquals(11, shadowOf(alert.contentIntent).getSavedIntent().getIntExtra("Trigger", 0));

        nm.cancelAll();
        check(context, 1024);
        check(context, 100);
        assertNull(shadowOf(nm).getNotification(70001));
    }
}
