package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WtpWifiCheckerActivityTest {

    @Test
    public void withoutLocationAccessCheckerAsksForItAndStaysOff() {
        WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, true);
        WtpWifiCheckerActivity activity = Robolectric.buildActivity(WtpWifiCheckerActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.perm_alert_bar).getVisibility());
        assertFalse(WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus));

        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.perm_alert_bar).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("from_wifi_checker", next.getStringExtra("is_source"));
    }
}
