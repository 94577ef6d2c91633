/*
 * Reacts to license-request results and clock changes. A success broadcast, a date change or a
 * time change refreshes the promotion config and applies any pending license change. A success
 * broadcast also updates location-service state and, for one license status, wipes app data. An
 * error broadcast logs its code and passes two specific codes to LicenseErrorHelper. Other actions
 * are ignored.
 */
package com.pelsavio.tmmssuite.consumer.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.main.ui.DataWiper;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LicenseErrorHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ProtectionNotification;
import com.pelsavio.tmmssuite.util.PromotionConfig;

import java.util.List;

public class GetLicenseBroadcastReceiver extends BroadcastReceiver {

    private static final String logTag = LogTagUtil.makeTag(GetLicenseBroadcastReceiver.class);

    @Override
    public final void onReceive(Context ctx, Intent intent) {

        if (ctx == null || intent == null || intent.getAction() == null)
            return;

        Logger.debug(logTag, "receive " + intent.getAction());

        // This compares the action against a literal string, and the same literal is checked again
        // below, so both must change together.
        boolean isSuccess = intent.getAction().equals(
                "com.pelsavio.tmmssuite.GetLicenseRequest.succ");
        if (isSuccess
                || intent.getAction().equals(Intent.ACTION_DATE_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {

            PromotionConfig.update(ctx, 2);
            // The notification is refreshed and the license error state reset only when a pending
            // change was actually applied.
            if (LicenseFacade.hasPendingChange(ctx)) {
                LicenseFacade.applyPendingChange(ctx);
                ProtectionNotification.refreshNotification(ctx);
                LicenseErrorHelper.reset(ctx);
            }

            if (intent.getAction().equals("com.pelsavio.tmmssuite.GetLicenseRequest.succ")) {

                Bundle extras = intent.getExtras();
                // A success broadcast without extras stops here, after the pending-change step
                // above has already run.
                if (extras == null)
                    return;
                boolean existLdpLite = AntitheftHelper.canUseLdpPremium();
                boolean existLdpPre = AntitheftHelper.isLdpServiceActive();

                // If canUseLdpPremium is true but isLdpServiceActive is false, a location check is
                // scheduled, a toast shown and the locate preference set. The opposite combination
                // restores the stored check instead. When both are true or both false, nothing
                // happens here.
                if (existLdpLite && !existLdpPre) {
                    Logger.debug(logTag, "get ldp premium service, schedule location servcie check");
                    GpsLocationHelper.scheduleCheck();
                    Toast.makeText(ctx, R.string.ldp_premium_purchased_tip, Toast.LENGTH_LONG).show();
                    AppPrefs.init(ctx);
                    AppPrefs.setLocate(true);
                }

                if (!existLdpLite && existLdpPre) {
                    GpsLocationHelper.restoreStoredCheck();
                }

                JobResult jr = JobResult.getJobResult(extras);
                if (jr == null)
                    return;
                NetworkJobManager.LicenseInformation licInfo = (NetworkJobManager.LicenseInformation) jr.result;
                // licenseStatus is held as a string, so the numeric code is converted with
                // String.valueOf before equals.
                if (String.valueOf(95000515)
                        .equals(licInfo.licenseStatus)) {
                    Logger.info(logTag, "Recevice no license status");
                    // Unless the job manager reports the no-license popup setting, this status
                    // leads to no further action.
                    if (!NetworkJobManager
                            .getInstance(ctx)
                            .isNoLicenseSelectPopup()) {
                        return;
                    }
                    boolean hasFocus = false;
                    ActivityManager activityManager = (ActivityManager) ctx
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
                            .getRunningTasks(1);

                    // hasFocus is true only when the top activity of the front task belongs to
                    // this package. An empty task list counts as not focused, and the result is
                    // passed to clearAppData.
                    if (taskInfo.isEmpty()
                            || !ctx.getPackageName()
                            .equals(taskInfo.get(0).topActivity.getPackageName())) {
                        hasFocus = false;
                    } else {
                        hasFocus = true;
                    }
                    DataWiper.clearAppData(ctx, hasFocus);
                    return;
                }
            }
        } else if (intent.getAction().equals(
                "com.pelsavio.tmmssuite.GetLicenseRequest.erro")) {

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            JobResult jr = JobResult.getJobResult(extras);
            if (jr == null) {
                return;
            }

            // The error result is unboxed from an Integer, and every code other than the two below
            // is only logged.
            int errorCode = (Integer) jr.result;
            Logger.error(logTag, "err:" + errorCode);

            if (errorCode == 95000518
                    || errorCode == 95000519) {
                LicenseErrorHelper.handle(ctx, 0);
            }
        }
    }
}
