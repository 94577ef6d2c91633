package com.pelsavio.optimizer.smartscreen.business;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartScreenManagerTest {

    private static void waitFor(BluetoothAdapter bluetooth, boolean on) throws InterruptedException {
        for (int i = 0; i < 250 && bluetooth.isEnabled() != on; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void screenOffTurnsBluetoothOffAfterTheDelayAndScreenOnGivesItBack() throws Exception {
        Context context = OptimizerTestSupport.startApp();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        SmartScreenManager manager = SmartScreenManager.getInstance(context);
        manager.setSmartWifi(true);

        shadowOf(power).setIsInteractive(false);
        shadowOf(power).setIsScreenOn(false);
        manager.onScreenChanged(false);
        assertTrue("nothing happens before the alarm", bluetooth.isEnabled());
        context.sendBroadcast(new Intent("com.pelsavio.tmmssuite.optimizer.smartscreen.timerfromalarm"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(bluetooth, false);
        assertFalse(bluetooth.isEnabled());
        assertTrue(SmartScreenSettings.getInstance(context).isAutoKill());

        shadowOf(power).setIsInteractive(true);
        shadowOf(power).setIsScreenOn(true);
        manager.onScreenChanged(true);
        waitFor(bluetooth, true);
        assertTrue(bluetooth.isEnabled());
        manager.pauseIfEnabled();
    }
}
