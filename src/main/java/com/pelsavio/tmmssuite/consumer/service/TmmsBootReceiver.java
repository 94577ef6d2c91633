/*
 * Handles boot, quick-boot, time, time-zone and locale broadcasts once the EULA is accepted. For
 * these events it re-registers the update and license-notice alarms and pulls stored dates back
 * from the future. Boot events also mark the device as booted, run a once-per-process init, adjust
 * lock flags and may upload the device location. Every broadcast that passes the early checks,
 * whatever its action, ends by initializing service strings and passing an intent to
 * NetworkCommunicationService.
 */
package com.pelsavio.tmmssuite.consumer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.pelsavio.tmmssuite.alarmcheck.AlarmScheduler;
import com.pelsavio.tmmssuite.antimalware.result.MarsPatternParser;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.receiver.UploadRebootLocationReceiver;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PhoneUtil;
import com.pelsavio.tmmssuite.util.ProtectionNotification;
import com.pelsavio.tmmssuite.util.PromotionConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TmmsBootReceiver extends BroadcastReceiver {

    private static final String logTag = LogTagUtil.makeTag(TmmsBootReceiver.class);

    /**
     * This flag is shared by all calls in the process and stays true once initService sets it. As
     * a result, the notification setup runs at most once per process.
     */
    private static boolean serviceInitialized = false;

    NetworkJobManager jobManager;
    PreferenceHelper preferenceHelper;
    String eulaKey = "EulaAccept";

    public static void registerUpdateAlarm(Context context, NetworkJobManager jm) {
        Logger.debug(logTag, "start to registerUpdateAlarm");
        // If the job manager is absent or reports isEOS, scheduling is skipped entirely.
        if ((jm == null) || (jm.isEOS())) {
            return;
        }

        if (FeatureGate.isEnabled(context, FeatureGate.FeatureType.THREAT_SCAN)) {
            AlarmScheduler.scheduleProductUpdate(context, false);
        } else {
            Logger.debug(logTag, "do not register alarm to do update when threat scan is disabled");
        }
    }

    // Runs the one-time initialization once the EULA is accepted
    public synchronized static void initService(Context context, NetworkJobManager jm,
            String intentAction) {
        Logger.debug(logTag, "start to initService");
        if ((jm == null) || !(PreferenceHelper.getInstance(context)).getEulaAccepted()) {
            return;
        }
        AppPrefs.init(context);
        ProviderConfig.setAppContext(context.getApplicationContext());
        // The flag is checked and set while holding the class lock, so two concurrent calls cannot
        // both reach the notification step. The flag is set even when the pending-change or tball
        // condition fails, so later calls never retry the notification.
        if (!serviceInitialized) {
            serviceInitialized = true;
            if (!LicenseFacade.hasPendingChange(context)
                    && AppPrefs.getShowTball()) {
                ProtectionNotification.trySetNotification(context, 0, intentAction);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {
        // Airplane mode is read from Settings.Global from API 17 on and from Settings.System
        // before that. A missing value defaults to 0, which counts as off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global
                .getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0
                : Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Logger.debug(logTag, "onReceive_consumer");

        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        // Without EULA acceptance nothing below runs, including the service start at the end.
        if (!PreferenceHelper.getInstance(context).getEulaAccepted()) {
            return;
        }

        Logger.debug(logTag, intent.getAction());

        jobManager = NetworkJobManager.getInstance(context);
        preferenceHelper = PreferenceHelper.getInstance(context);

        if (jobManager == null) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            AppPrefs.init(context.getApplicationContext());
            // The reboot flag is cleared only on a standard boot, not on a quick boot.
            if (AppPrefs.getYamatoRebootDevice()) {
                AppPrefs.setYamatoRebootDevice(false);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
                || intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            registerUpdateAlarm(context, jobManager);

            AlarmScheduler.scheduleLicenceNotice(context);
            if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (FeatureGate.isEnabled(context,
                        FeatureGate.FeatureType.LOST_DEVICE_PROTECTION)) {
                    PromotionConfig.reschedule(context);
                }
            }
            AppPrefs.init(context);
            try {
                // The stored date is parsed as midnight in the default time zone, so a start date
                // of today is never later than now. If the clock moved back and that midnight is
                // after now, the date is reset to the current date, and the last license sync time
                // is capped at curTime in the same way. A ParseException skips both checks.
                long lastUptTime = new SimpleDateFormat("yyyy-MM-dd").parse(AppPrefs.getScheduleStartDate())
                        .getTime();
                Date date = new Date();
                long curTime = date.getTime();
                if (lastUptTime > curTime) {
                    Logger.warn(logTag,
                            "Last schedule pattern update time is later than now, reset it to now");
                    AppPrefs.setScheduleStartDate(UpdatePatternAgent.getCurrentDate());
                }
                if (AppPrefs.getLastLicenseSyncTime() > curTime) {
                    AppPrefs.setLastLicenseSyncTime(curTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                MarsPatternParser.getInstance().reload();
            }
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {

            /* Record that the device has just booted */
            AppContextProvider.set(AppContextHolder.BOOTED, true);

            Logger.debug(logTag, "start Service_consumer");
            // initService checks the EULA and a null job manager again before doing its one-time
            // setup.
            initService(context, jobManager, intent.getAction());

            boolean needToLock = AppPrefs.isLocked();
            Logger.debug(logTag, "need lock:" + needToLock);

            // If the lock flag was set by SIM verification, clear it
            AppPrefs.init(context);
            if (AppPrefs.getLockSim()) {
                Logger.debug(logTag, "locked by sim, clear lock flag");
                AppPrefs.setLock(false);
            } else {
                Logger.debug(logTag, "need lock:" + AppPrefs.isLocked());
            }

            // In airplane mode, a pending SIM lock is dropped and an unlock broadcast limited to
            // this package is sent. The location upload also runs unconditionally here, unlike the
            // feature and phone checks in the else branch.
            if (isAirplaneModeOn(context)) {
                Logger.info(logTag, "aire plan mode is on, don't start sim card lock task now");
                AppPrefs.setAirPlaneModeOn(true);
                if (AppPrefs.getLockSim()) {
                    AppPrefs.setLockSim(false);
                    Intent unlock = new Intent("com.pelsavio.tmmssuite.UNLOCK");
                    unlock.addCategory(context.getPackageName());
                    unlock.setPackage(context.getPackageName());
                    context.sendBroadcast(unlock);
                }
                UploadRebootLocationReceiver.upload(context);
            } else {
                boolean ldpCheck = FeatureGate.isEnabled(context,
                        FeatureGate.FeatureType.LOST_DEVICE_PROTECTION);
                boolean telCheck = PhoneUtil.hasPhoneHardware(context);

                Logger.debug(logTag, "ldp feature enable:" + ldpCheck);
                Logger.debug(logTag, "telephone exist:" + telCheck);

                // Outside airplane mode, the reboot location is uploaded only when lost-device
                // protection is enabled and the device has no phone hardware.
                if (ldpCheck && !telCheck) {
                    Logger.debug(logTag, "upload location for non-tel device");
                    UploadRebootLocationReceiver.upload(context);
                }
            }
        }

        // This runs for every action that passed the early checks, not only boot events.
        ServiceConfig.initString(context);

        Intent myIntent = new Intent();
        myIntent.setClass(context, NetworkCommunicationService.class);
        NetworkCommunicationService.runIntentInService(context, myIntent);
    }
}
