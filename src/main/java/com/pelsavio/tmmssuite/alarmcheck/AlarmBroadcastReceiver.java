/*
 * Dispatches alarm broadcasts by their action string. The survey and retention actions each show a
 * notification and return. The license notice action runs promotion, tracking and usage-stats
 * work, shows the license alert only near 19:00, and then re-arms its alarm. The location check
 * action re-arms itself and may show a location alert. Any other action, such as the update check
 * registered by AlarmScheduler, falls through to the pattern update, the weekly license sync,
 * product update rescheduling and an optional DRS token request.
 */
package com.pelsavio.tmmssuite.alarmcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.consumer.MpaHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.NetworkChecker;
import com.pelsavio.tmmssuite.drs.DrsReportHelper;
import com.pelsavio.tmmssuite.license.LicenseAlertLauncher;
import com.pelsavio.tmmssuite.license.LicenseSyncScheduler;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.pmac.PmacSurvey;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackingAttributeReporter;
import com.pelsavio.tmmssuite.tracker.TrackingCounters;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PromotionConfig;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Calendar;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = LogTagUtil.makeTag(AlarmBroadcastReceiver.class);
    Context context = null;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // If the context, the intent or its action is null, the broadcast is ignored entirely.
        if (context != null && intent != null && intent.getAction() != null) {
            Logger.debug(TAG, "AlarmBroadcastReceiver onReceive " + intent.getAction());

            // Runs before any action branch, so every path, including the AppPrefs read near the
            // end, sees it initialised.
            AppPrefs.init(context);

            if ("com.pelsavio.tmmssuite.PMAC_SURVEY_CHECK".equals(intent.getAction())) {
                PmacSurvey.setNotification(context.getApplicationContext());
                return;
            } else if ("com.pelsavio.tmmssuite.RETENTION_CHECK".equals(intent.getAction())) {
                RemoteConfigManager.showRetentionNotification(context.getApplicationContext());
                return;
            }

            // This block has no return, so the license action goes on to the 19:00 block below.
            if ("com.pelsavio.tmmssuite.NOTICE_LICENCE".equals(intent.getAction())) {
                VpnUtil.showPromoteNotification(context);
                TrackingCounters.flushCounters(context);
                TrackingAttributeReporter.reportFeatureStates(context.getApplicationContext());
                // goAsync keeps the broadcast alive after onReceive returns, so the network work
                // can run on the thread below; finish() must then be called exactly once from that
                // thread.
                final PendingResult pendingResult = goAsync();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            MpaHelper.sendUsageStats(AppContextProvider.getContext(AppContextHolder
                                    .CONTEXT_KEY));
                        } catch (Exception e) {
                            Logger.info(AlarmBroadcastReceiver.class.getSimpleName(),
                                    "feedback usage data exception!");
                            e.printStackTrace();
                        }
                        // Runs whether or not sendUsageStats threw, because the catch only logs;
                        // without finish() the pending broadcast would never be completed.
                        pendingResult.setResultCode(0);
                        pendingResult.finish();
                    }
                }.start();
            }

            // alarm at 19:00
            if ("com.pelsavio.tmmssuite.NOTICE_LICENCE".equals(intent.getAction())) {
                Calendar calendar = Calendar.getInstance();
                // Seconds since midnight: 19:00:12 gives 68412 against the 68400 target, a gap of
                // 12, so the alert shows; 18:59:20 gives 68360, a gap of 40, so it is logged as
                // the wrong time.
                int seconds_current_day = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                        calendar.get(Calendar.MINUTE) * 60 +
                        calendar.get(Calendar.SECOND);

                if ((Math.abs(seconds_current_day - 19 * 3600) < 30)) {
                    PromotionConfig.setNoticeSource(context, 2);
                    LicenseAlertLauncher.showLicenseAlertIfNeeded(context);
                } else {
                    Logger.info(TAG, "AlarmBroadcastReceiver received license alarm at wrong time.");
                }

                // set next alarm
                AlarmScheduler.scheduleLicenceNotice(context);

                return;
            }

            if (("com.pelsavio.tmmssuite.LOCATION_SERVICE_CHECK").equals(intent.getAction())) {
                // start monthly check
                Logger.info(TAG, "schedule next check a month later");
                // Re-arming happens before the premium check, so the check keeps recurring even
                // when it returns early.
                GpsLocationHelper.scheduleLongCheck();

                boolean ldpCanCheck = AntitheftHelper.isPremiumLdpActive();
                Logger.info(TAG, "ldp can check locate service:" + ldpCanCheck);
                if (!ldpCanCheck) {
                    return;
                }

                boolean locationEnabled = GpsLocationHelper.isAnyLocationEnabled();
                Logger.info(TAG, "system location service enabled: " + locationEnabled);
                if (!locationEnabled) {
                    // pop up alert!
                    Logger.info(TAG, "show ldp location service enable notification");
                    GpsLocationHelper.showLocationAlert();
                }
                return;
            }

            // Kept in the field because NetworkChecker below is built from this.context.
            this.context = context;

            // try to update pattern
            if (UpdatePatternService.needsUpdate(context)) {
                try {
                    // startService can throw IllegalStateException when the app may not start a
                    // background service; the pattern update is then skipped for this alarm.
                    context.startService(new Intent(context, UpdatePatternService.class));
                } catch (IllegalStateException e) {
                    Logger.debug("Not allowed to start service UpdatePatternService");
                }
            }


            // try to sync license
            LicenseSyncScheduler.syncLicenseWeekly(context);

            // With no network the flag is true, so AlarmScheduler picks a new random time and
            // starts from tomorrow; with a network the stored time is kept and may still fire
            // today.
            AlarmScheduler.scheduleProductUpdate(context,
                    !(new NetworkChecker(this.context).isNetworkAvailable()));

            // The DRS token request runs only when the user opted in and a report is due.
            if (AppPrefs.getHelpImproveTmms()
                    && DrsReportHelper.isReportDue()) {
                NetworkJobManager.getInstance(context)
                        .startDRSGetToken();
            }
        }
    }
}
