package com.pelsavio.tmmssuite.alarmcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The daily alarms: set, fired and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Application app, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) found.add(a);
        }
        return found;
    }

    @Test
    public void cancellingTheProductUpdateRemovesTheAlarmThatWasSet() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        PreferenceHelper.getInstance(app).setEOS(false);
        AlarmScheduler.scheduleProductUpdate(app, false);
        List<ShadowAlarmManager.ScheduledAlarm> update = alarms(app, "com.pelsavio.tmmssuite.UPDATE_CHECK");
        assertEquals(1, update.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(update.get(0).getTriggerAtMs());
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 9 && at.get(Calendar.HOUR_OF_DAY) <= 17);
        assertEquals(AlarmManager.INTERVAL_DAY, update.get(0).getIntervalMs());

        AlarmScheduler.cancelProductUpdate(app);
        assertEquals(0, alarms(app, "com.pelsavio.tmmssuite.UPDATE_CHECK").size());
    }

    @Test
    public void licenceNoticeFiresAndIsSetAgainForSevenPm() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms(app, "com.pelsavio.tmmssuite.NOTICE_LICENCE")) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
        app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.NOTICE_LICENCE").addCategory(app.getPackageName())
                .setClass(app, AlarmBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> notice = alarms(app, "com.pelsavio.tmmssuite.NOTICE_LICENCE");
        assertEquals(1, notice.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(notice.get(0).getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
    }
}
