package com.pelsavio.tmmssuite.alarmcheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

/** The daily 19:00 alarm promotes content shield for apps once, while web protection is on and no app is shielded. */
@RunWith(RobolectricTestRunner.class)
public class VpnPromoteAlarmTest {

    @Test
    public void licenceNoticeAlarmPromotesContentShieldOnce() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        AppPrefs.setVpnPromoteNotificationShown(false);
        WtpSettings.getInstance().setWrsStatus(true);
        AlarmScheduler.scheduleLicenceNotice(app);
        Intent alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a :
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent saved = shadowOf(a.operation).getSavedIntent();
            if ("com.pelsavio.tmmssuite.NOTICE_LICENCE".equals(saved.getAction())) {
                alarm = saved;
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification promote = shadowOf(nm).getNotification(8190);
        assertNotNull(promote);
        assertEquals(app.getString(R.string.content_shield_expand_notification_title),
                shadowOf(promote).getContentTitle().toString());

        nm.cancelAll();
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(8190));
    }
}
