/*
 * Keeps a repeating RTC_WAKEUP alarm that fires ReportNotificationReceiver, scheduled the first
 * time a service instance is created or started. The first trigger is the time stored in AppPrefs.
 * When nothing is stored, ReportHelper supplies a time, which is saved so later starts reuse it.
 * The static helpers let other code start or stop the service, with failures logged rather than
 * thrown.
 */
package com.pelsavio.appreport.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelsavio.appreport.ReportHelper;
import com.pelsavio.appreport.receiver.ReportNotificationReceiver;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

/**
 * Keeps one repeating alarm that fires ReportNotificationReceiver. stopReportService cancels it.
 */
public class ReportNotificationService extends Service {

    /**
     * This flag is per instance, so a recreated service schedules again; setRepeating then
     * replaces the earlier alarm.
     */
    private boolean started = false;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private long startTime;

    /**
     * onCreate and onStartCommand both call this, and a first start runs both, so the flag turns
     * the second call into a no-op.
     */
    private synchronized void startRepeatingAlarm() {
        if (!started) {
            started = true;
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            pendingIntent = reportAlarm(this);

            startTime = System.currentTimeMillis();

            long nextTrigger = AppPrefs.getNextTimeToTriggerNotification();

            // -1 means no trigger time has been stored yet.
            if (nextTrigger == -1) {
                nextTrigger = ReportHelper.getNextReportTimestamp(true);
                AppPrefs.setNextTimeToTriggerNotification(nextTrigger);
            }

            // repeats every two weeks
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    nextTrigger, 1209600000L, pendingIntent);
        }
    }

    /**
     * Request code 0 and flags 0 yield the same PendingIntent each time. So setRepeating replaces
     * any earlier alarm, and the cancel in stopReportService matches it.
     */
    private static PendingIntent reportAlarm(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ReportNotificationReceiver.class), 0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug("ReportNotificationService", "onCreate");
        super.onCreate();
        startRepeatingAlarm();
    }

    @Override
    public void onDestroy() {
        Logger.debug("ReportNotificationService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("ReportNotificationService", "onStartCommand");

        startRepeatingAlarm();

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance's onCreate schedules the alarm again.
        return START_STICKY;
    }

    public static void startReportService(@NonNull Context context) {
        try {
            // Exceptions are logged and swallowed, so callers never see a failed start, such as
            // startService being refused while the app is in the background on API 26 and later.
            context.startService(new Intent(context, ReportNotificationService.class));
        } catch (Exception ex) {
            Logger.debug("ReportNotificationService", "startReportNotificationService failed");
            ex.printStackTrace();
        }
    }

    public static void stopReportService(@NonNull Context context) {
        try {
            // Cancelled here, not in onDestroy: the system may destroy the service on its own, and
            // the service may not be running when reports are turned off.
            ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(reportAlarm(context));
            context.stopService(new Intent(context, ReportNotificationService.class));
        } catch (Exception ex) {
            Logger.debug("ReportNotificationService", "stopReportNotificationService failed");
            ex.printStackTrace();
        }
    }

}
