package com.pelsavio.tmmssuite.consumer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

/** Boot, clock, time zone and locale changes re-arm the alarms and wake the job service. */
@RunWith(RobolectricTestRunner.class)
public class TmmsBootReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        PreferenceHelper.getInstance(app).setEOS(false);
        while (shadowOf(app).getNextStartedService() != null) { }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            am.cancel(a.operation);
        }
    }

    private Set<String> alarmActions() {
        Set<String> actions = new HashSet<String>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(a.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void bootReArmsTheAlarmsAndStartsTheJobService() {
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        new TmmsBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarmActions().toString(), alarmActions().contains("com.pelsavio.tmmssuite.NOTICE_LICENCE"));
        assertTrue(alarmActions().toString(), alarmActions().contains("com.pelsavio.tmmssuite.UPDATE_CHECK"));
        assertEquals(NetworkCommunicationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void clockMovedBackPullsAFutureUpdateDateToToday() {
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        AppPrefs.setScheduleStartDate("2999-01-01");
        new TmmsBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(UpdatePatternAgent.getCurrentDate(), AppPrefs.getScheduleStartDate());
    }

    @Test
    public void nothingRunsBeforeTheEulaIsAccepted() {
        PreferenceHelper.getInstance(app).setEulaAccepted(false);
        new TmmsBootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertFalse(alarmActions().contains("com.pelsavio.tmmssuite.NOTICE_LICENCE"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
