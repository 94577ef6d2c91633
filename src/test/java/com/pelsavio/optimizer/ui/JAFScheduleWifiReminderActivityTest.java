package com.pelsavio.optimizer.ui;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.tmmspersonal.apac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JAFScheduleWifiReminderActivityTest {

    /** Yes stops the reminders and leaves Wi-Fi alone; cancel turns Wi-Fi off now and keeps reminding. */
    @Test
    public void yesEndsTheReminderAndCancelTurnsWifiOffNow() {
        Context context = OptimizerTestSupport.startApp();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiSettings.getInstance().setWifiReminder(true);

        ActivityController<JAFScheduleWifiReminderActivity> popup =
                Robolectric.buildActivity(JAFScheduleWifiReminderActivity.class).setup();
        popup.get().findViewById(R.id.btn_yes).performClick();
        assertTrue(popup.get().isFinishing());
        assertFalse(WifiSettings.getInstance().isWifiReminder());
        assertTrue(wifi.isWifiEnabled());

        WifiSettings.getInstance().setWifiReminder(true);
        popup = Robolectric.buildActivity(JAFScheduleWifiReminderActivity.class).setup();
        popup.get().findViewById(R.id.btn_cancel).performClick();
        assertTrue(popup.get().isFinishing());
        popup.pause().stop();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(WifiSettings.getInstance().isWifiReminder());
    }
}
