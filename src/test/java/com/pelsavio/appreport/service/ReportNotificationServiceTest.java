package com.pelsavio.appreport.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.appreport.receiver.ReportNotificationReceiver;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.WifiRecordStoreFactory;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static com.pelsavio.appreport.ReportTestSupport.offMain;
import static com.pelsavio.appreport.ReportTestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** R7: the bi-weekly alarm, the data load it starts and the notification that follows. */
@RunWith(RobolectricTestRunner.class)
public class ReportNotificationServiceTest {

    private static String notificationText(Application app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(30583);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void deliver(Application app, int activities, int risks) {
        new ReportNotificationReceiver().onReceive(app, new Intent("com.pelsavio.appreport.DATA_LOAD_COMPLETE")
                .putExtra("report_activity_num_for_notification", activities)
                .putExtra("report_risk_num_for_notification", risks));
    }

    @Test
    public void alarmEveryTwoWeeksEndsInTheReportNotification() throws Exception {
        final Application app = reset(true);
        offMain(new Runnable() {
            @Override
            public void run() {
                WifiRecordStoreFactory.createWifiRecordStore(app).saveWifiHistory("Cafe", 1, 0, 1, System.currentTimeMillis() - 1000);
            }
        });
        ReportNotificationService.startReportService(app);
        Robolectric.buildService(ReportNotificationService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // the application's own start-up sets other alarms too
        for (ShadowAlarmManager.ScheduledAlarm set : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (set.interval == 14 * 86400000L) {
                alarm = set;
            }
        }
        assertTrue("no two-week alarm", alarm != null);
        assertEquals(AppPrefs.getNextTimeToTriggerNotification(), alarm.triggerAtTime);

        while (shadowOf(app).getNextStartedService() != null) {
            // services started before the alarm fired
        }
        new ReportNotificationReceiver().onReceive(app, new Intent(app, ReportNotificationReceiver.class));
        // a job: an idle app may not start a service from the alarm on Android 8 and later
        JobInfo load = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(10352);
        assertEquals(ProcessDataService.class.getName(), load.getService().getClassName());
        final ProcessDataService service = Robolectric.buildService(ProcessDataService.class).create().get();
        offMain(new Runnable() {
            @Override
            public void run() {
                service.onHandleWork(new Intent());
            }
        });
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName(), done.getPackage());
        assertEquals(1, done.getIntExtra("report_risk_num_for_notification", 0));

        long before = System.currentTimeMillis();
        new ReportNotificationReceiver().onReceive(app, done);
        assertEquals("1 risk was found. See your report.", notificationText(app));
        assertTrue(AppPrefs.getNextTimeToTriggerNotification() > before + 13 * 86400000L);
    }

    @Test
    public void notificationTextCountsRisksFirstAndSingularOnlyForOne() throws Exception {
        Application app = reset(true);
        deliver(app, 1, 0);
        assertEquals("Your device was kept safe during 1 activity.", notificationText(app));
        deliver(app, 0, 0);
        assertEquals("Your device was kept safe during 0 activities.", notificationText(app));
        deliver(app, 5, 2);
        assertEquals("2 risks were found. See your report.", notificationText(app));
    }

    private static boolean twoWeekAlarmSet(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm set : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (set.interval == 14 * 86400000L) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmOutlivesTheServiceUntilReportsAreTurnedOff() throws Exception {
        Application app = reset(true);
        Robolectric.buildService(ReportNotificationService.class).create().destroy();
        assertTrue("alarm cancelled when the system destroyed the service", twoWeekAlarmSet(app));

        ReportNotificationService.stopReportService(app);
        assertFalse("alarm kept after reports were turned off", twoWeekAlarmSet(app));
    }
}
