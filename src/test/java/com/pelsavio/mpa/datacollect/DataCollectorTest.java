package com.pelsavio.mpa.datacollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.pelsavio.mpa.MpaBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {

    @Test
    public void plugCollectsOnlyAfterTheIntervalOnBatterySinceTheLastUnplug() throws Exception {
        java.lang.reflect.Field f = DataCollector.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        DataCollector.getInstance(app).start();
        CollectorPrefs prefs = new CollectorPrefs(app);
        prefs.setFirstCollect(false);
        long day = 24 * 60 * 60 * 1000L;
        prefs.setCurrentUnpluggedTime(System.currentTimeMillis() - 2 * day);
        MpaBroadcastReceiver receiver = new MpaBroadcastReceiver();
        shadowOf(app).clearStartedServices();

        receiver.onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("data_collect", started.getStringExtra("task"));

        receiver.onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        receiver.onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
