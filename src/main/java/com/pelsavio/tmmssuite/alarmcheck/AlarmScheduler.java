/*
 * Builds broadcast PendingIntents aimed at AlarmBroadcastReceiver and registers or cancels them
 * with AlarmManager. Each alarm kind uses a fixed request code and action: 0x117 update, 0x118
 * license, 0x119 location, 0x11d survey and 0x11e retention. Because the intents match, scheduling
 * the same kind again replaces the earlier alarm rather than adding a second one. Daily alarms
 * take their first trigger from computeNextTriggerTime and repeat with setRepeating. The product
 * update hour and minute are random values that generateRandomTime persists in the
 * "share_preference" file. Every public method is static synchronized, so they serialise on the
 * class.
 */
package com.pelsavio.tmmssuite.alarmcheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Calendar;
import java.util.Random;

public class AlarmScheduler {
    /**
     * Returns today at hour:minute if that time is still ahead, otherwise tomorrow. For example,
     * at 14:30 a 15:00 target stays today, while a 14:30 target counts as passed and moves to
     * tomorrow. nextDayOnly always forces tomorrow, and the current seconds are ignored.
     */
    static Calendar computeNextTriggerTime(int hour, int minute, boolean nextDayOnly) {

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());

        int now_hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int now_minute = currentTime.get(Calendar.MINUTE);

        if (nextDayOnly || (hour < now_hour) || (hour == now_hour && minute <= now_minute)) {
            currentTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        // The fields are set after the day is added, so the result keeps the requested time of day
        // even across a month or year rollover.
        currentTime.set(Calendar.HOUR_OF_DAY, hour);

        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);

        return currentTime;
    }

    /**
     * RTC does not wake the device, so this one-shot location alarm fires at triggerTs or at the
     * next wake after it.
     */
    public static synchronized void scheduleLocationServiceCheck(long triggerTs) {
        Context context = AppContextProvider.getContext(AppContextHolder.CONTEXT_KEY);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.pelsavio.tmmssuite.LOCATION_SERVICE_CHECK");
        intent.addCategory(context.getPackageName());
        intent.setClass(context, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0x119,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.set(AlarmManager.RTC, triggerTs, pendingIntent);
    }

    /**
     * Passing false makes setAlarm cancel the pending survey alarm, so the 0 time is never used.
     */
    public static synchronized void scheduleSurveyCheck(Context context) {
        setAlarm(context, 0, "com.pelsavio.tmmssuite.PMAC_SURVEY_CHECK", 0x11d, false);
    }

    public static synchronized void scheduleRepeatingAlarm(Context context, int pendingIntentID, boolean nextDayOnly, int hour, int minute, String intentId) {
        Calendar nextRtcWakeupTime = computeNextTriggerTime(hour, minute, nextDayOnly);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(intentId);
        intent.addCategory(context.getPackageName());
        intent.setClass(context, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pendingIntentID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first trigger is the computed time, and the alarm then repeats every day from it
        // with wakeup.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextRtcWakeupTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static synchronized void scheduleRetentionCheck(Context context, long triggerTs) {
        setAlarm(context, triggerTs, "com.pelsavio.tmmssuite.RETENTION_CHECK", 0x11e, true);
    }

    /**
     * When setAlarm is true, registers a one-shot RTC_WAKEUP alarm at when; when it is false,
     * cancels the matching PendingIntent. The log shows whole minutes, so a time 90.5 minutes
     * ahead logs 90.
     */
    public static synchronized void setAlarm(Context context, long when, String intentId, int pendingIntentID, boolean setAlarm) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (null != alarmMgr) {
            Intent intent = new Intent(intentId);
            intent.addCategory(context.getPackageName());
            intent.setClass(context, AlarmBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pendingIntentID,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (setAlarm) {
                Logger.debug("setAlarmRtcWakeup after " + (when - System.currentTimeMillis()) / (60 * 1000) + " minutes since now");
                alarmMgr.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            } else {
                alarmMgr.cancel(pendingIntent);
            }
        }
    }

    public static final String TAG = LogTagUtil.makeTag(AlarmScheduler.class);

    public static synchronized void scheduleProductUpdate(final Context context,
                                                          boolean dailyAlarm) {

        // Neither a disabled threat scan nor the EOS flag registers the update alarm, and neither
        // cancels one already set.
        if (!FeatureGate.isEnabled(context, FeatureGate.FeatureType.THREAT_SCAN)) {
            Logger.info(TAG, "Threat scan is disable, do not register alarm for product update");
            return;
        }

        if (PreferenceHelper.getInstance(context).isEOS()) {
            Logger.debug(TAG, "meet EOS error! do not register alarm again!");
            return;
        }

        Logger.info(TAG, "setAlarmCheck");
        // dailyAlarm both forces a new random time here and is passed below as nextDayOnly, so the
        // new time starts tomorrow.
        generateRandomTime(context, dailyAlarm);
        SharedPreferences sp = context.getSharedPreferences(
                "share_preference",
                Context.MODE_PRIVATE);
        int randomHour = sp.getInt("RandomHour",
                15);
        int randomMinute = sp.getInt("RandomMinute",
                0);
        Logger.info(TAG, "RANDOM_HOUR = " + randomHour
                + ", RANDOM_MINUTE = " + randomMinute);

        scheduleRepeatingAlarm(context, 0x117, dailyAlarm, randomHour, randomMinute, "com.pelsavio.tmmssuite.UPDATE_CHECK");
    }

    public static synchronized void scheduleLicenceNotice(Context context) {
        // Fixed at 19:00, which matches the ±30 second window the receiver checks before it shows
        // the license alert.
        scheduleRepeatingAlarm(context, 0x118, false, 19, 0, "com.pelsavio.tmmssuite.NOTICE_LICENCE");
    }

    public static synchronized void scheduleSurveyCheckAt(Context context, long triggerTs) {
        // Uses the same request code 0x11d as scheduleSurveyCheck, so that method cancels the
        // alarm set here.
        setAlarm(context, triggerTs, "com.pelsavio.tmmssuite.PMAC_SURVEY_CHECK", 0x11d, true);
    }

    /**
     * Keeps the stored time unless a value is missing or nextDay is true. Otherwise the hour is
     * nextInt(9)+9, which is 9 to 17, and the minute is 0 to 59, giving a time between 9:00 and
     * 17:59. commit writes synchronously, so scheduleProductUpdate reads the new values at once.
     */
    public static synchronized void generateRandomTime(final Context context, boolean nextDay) {
        Logger.info(TAG, "In genRandomTime, isReset = " + nextDay);

        Random generator = new Random();

        SharedPreferences sp = context.getSharedPreferences(
                "share_preference",
                Context.MODE_PRIVATE);
        int randomHour = sp.getInt("RandomHour", -1);
        int randomMinute = sp.getInt("RandomMinute", -1);

        if (randomHour == -1 || randomMinute == -1 || nextDay) {
            // if sp not get -1 means RANDOM_HOUR and RANDOM_MINUTE already
            // being set
            // when reset Hour and Minute
            randomHour = generator.nextInt(9) + 9;
            randomMinute = generator.nextInt(60);

            SharedPreferences.Editor spEdt = sp.edit();
            spEdt.putInt("RandomHour", randomHour);
            spEdt.putInt("RandomMinute", randomMinute);
            spEdt.commit();
        }
    }


    /**
     * Rebuilds the same action, category, class and request code 0x117 as scheduleProductUpdate,
     * so the cancel matches that alarm.
     */
    public static synchronized void cancelProductUpdate(final Context context) {
        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent productCheckIntent = new Intent("com.pelsavio.tmmssuite.UPDATE_CHECK");
        productCheckIntent.addCategory(context.getPackageName());
        productCheckIntent.setClass(context, AlarmBroadcastReceiver.class);

        PendingIntent productCheckPendingIntent = PendingIntent.getBroadcast(
                context, 0x117,
                productCheckIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(productCheckPendingIntent);
    }
}
