package com.pelsavio.optimizer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.config.AutoActivateSettings;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvancedJAFActivityTest {

    private static void battery(Context context, int level) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScheduleAndThresholdChosenOnTheScreenAreKeptAndLowBatteryTurnsWifiOffUntilItRises() {
        Context context = OptimizerTestSupport.startApp();
        PreferenceHelper.getInstance(context).setEulaAccepted(true);
        WifiSettings.getInstance().setWifiReminder(true);
        ReflectionHelpers.setStaticField(BatteryModel.class, "instance", null);
        context.getSharedPreferences("jaf_auto_activate", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("turn_off_wifi", false).putBoolean("use_3g", false)
                .putBoolean("turn_off_bluetooth", false).putBoolean("stop_apps", false).commit();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        battery(context, 60);

        AdvancedJAFActivity screen = Robolectric.buildActivity(AdvancedJAFActivity.class).setup().get();
        screen.findViewById(R.id.rl_settings_enable_autoactivate_threshold).performClick();
        screen.findViewById(R.id.rl_settings_autoactivate_threshold).performClick();
        AutoSaverActivityTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 2, 2);
        assertEquals(String.format(screen.getString(R.string.autoactivat_tip), 30),
                ((TextView) screen.findViewById(R.id.tv_settings_autoactivate_threshold_tip)).getText().toString());
        screen.findViewById(R.id.rl_settings_turn_off_wifi).performClick();
        screen.findViewById(R.id.rl_settings_enable_autoactivate_schedule).performClick();
        screen.findViewById(R.id.rl_settings_autoactivate_schedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) times.findViewById(R.id.timePickerStart)).setCurrentHour(22);
        ((TimePicker) times.findViewById(R.id.timePickerStart)).setCurrentMinute(0);
        ((TimePicker) times.findViewById(R.id.timePickerEnd)).setCurrentHour(22);
        ((TimePicker) times.findViewById(R.id.timePickerEnd)).setCurrentMinute(0);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.jaf_schedule_conflict_tip), ShadowToast.getTextOfLatestToast());
        assertTrue("equal start and end are refused", times.isShowing());
        ((TimePicker) times.findViewById(R.id.timePickerEnd)).setCurrentHour(6);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(times.isShowing());
        screen.findViewById(R.id.btn_save_settings).performClick();
        assertTrue(screen.isFinishing());
        AutoActivateSettings saved = new AutoActivateSettings(context);
        assertTrue(saved.isThresholdEnabled());
        assertEquals(30, saved.getThreshold());
        assertTrue(saved.isTurnOffWifi());
        assertFalse(saved.isUse3g());
        assertTrue(saved.isScheduleEnabled());
        assertEquals(22, saved.getScheduleStart().getHour());
        assertEquals(6, saved.getScheduleEnd().getHour());

        battery(context, 29);
        assertTrue(BatteryModel.getInstance(context).getController().isWorking());
        assertFalse(wifi.isWifiEnabled());
        battery(context, 30);
        assertFalse(BatteryModel.getInstance(context).getController().isWorking());
        assertTrue(wifi.isWifiEnabled());
    }
}
