package com.pelsavio.tmmssuite.util;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Renewal reminders count the days to the licence's expiry day. */
@RunWith(RobolectricTestRunner.class)
public class PromotionConfigTest {

    private final Application app = RuntimeEnvironment.application;

    private NetworkJobManager.LicenseInformation licenceEndingIn(int days) {
        long expire = System.currentTimeMillis() / 1000 + days * 86400L;
        return new NetworkJobManager.LicenseInformation("1", "F", String.valueOf(expire), "0");
    }

    @Test
    public void expireDaysCountCalendarDays() {
        assertEquals(0, PromotionConfig.getExpireDays(licenceEndingIn(0)));
        assertEquals(-8, PromotionConfig.getExpireDays(licenceEndingIn(-8)));
        assertEquals(0, PromotionConfig.getDaysLeft(licenceEndingIn(-8)));
        assertEquals(3, PromotionConfig.getDaysLeft(licenceEndingIn(3)));
    }

    @Test
    public void reminderIsPostedOnceOnItsDay() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceHelper.getInstance(app).setLicenseStatus(licenceEndingIn(5));
        PromotionConfig.update(app, 2);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        PreferenceHelper.getInstance(app).setLicenseStatus(licenceEndingIn(7));
        PromotionConfig.update(app, 2);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        nm.cancelAll();
        PromotionConfig.update(app, 2);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
