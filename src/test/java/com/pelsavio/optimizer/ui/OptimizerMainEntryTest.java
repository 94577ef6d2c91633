package com.pelsavio.optimizer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptimizerMainEntryTest {

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void waitWifi(WifiManager wifi, boolean on) throws InterruptedException {
        for (int i = 0; i < 100 && wifi.isWifiEnabled() != on; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(on, wifi.isWifiEnabled());
    }

    @Test
    public void justAPhoneSwitchAfterTheConfirmTurnsWifiOffAndSwitchingBackRestoresIt() throws Exception {
        Context context = OptimizerTestSupport.startApp();
        PreferenceHelper.getInstance(context).setEulaAccepted(true);
        WifiSettings.getInstance().setWifiReminder(true);
        ReflectionHelpers.setStaticField(BatteryModel.class, "instance", null);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        ActivityController<OptimizerMainEntry> controller = Robolectric.buildActivity(OptimizerMainEntry.class).setup();
        View jaf = controller.get().findViewById(R.id.jaf_switcher);
        touch(jaf);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWifi(wifi, false);
        assertTrue(BatteryModel.getInstance(context).getController().isWorking());

        touch(jaf);
        waitWifi(wifi, true);
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = RunningAppsActivityTest.ProcessMemory.class)
    public void optimizeStopsTheRunningAppsThatAreNotOnTheWhitelist() throws Exception {
        Context context = RunningAppsActivityTest.start("com.example.oe.game", "com.example.oe.mail", "com.example.oe.video");
        NetworkHelper.addToWhitelist("com.example.oe.mail");
        ActivityController<OptimizerMainEntry> controller = Robolectric.buildActivity(OptimizerMainEntry.class).setup();
        View optimize = controller.get().findViewById(R.id.button_memory_optimize);
        assertTrue(optimize.isEnabled());
        optimize.performClick();
        RunningAppsActivityTest.started(context, BoastActivity.class.getName());
        BoastActivity boost = Robolectric.buildActivity(BoastActivity.class).setup().get();
        for (int i = 0; i < 200 && boost.findViewById(R.id.ly_result_body).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2", ((TextView) boost.findViewById(R.id.tv_result_count)).getText().toString());
        controller.pause().stop().destroy();
    }
}
