/*
 * Shows, refreshes and tracks the ongoing protection notification under id 30000. On Oreo and
 * later with the foreground service enabled, it is posted through MainService's foreground slot;
 * otherwise it goes directly through NotificationManager. A class-wide NotificationState records
 * what the notification currently reflects. trySetNotification checks its gates, switches that
 * state to PROTECTED and posts, calling refreshNotification when the state changes. These methods
 * are static synchronized on the class, so the nested calls reenter the same lock.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

public class ProtectionNotification {
    public static final String logTag = LogTagUtil.makeTag(ProtectionNotification.class);
    private static NotificationState state = NotificationState.NONE;

    /**
     * Tapping opens TrackedLauncher with the given showtype and a Trigger extra of 7. The channel
     * id is set only when isNormalPriChannel is true. ViewUtil.applyAlertLevel returns the builder
     * that receives the content.
     */
    public static Notification buildNotification(Context context, int showtype, boolean isNormalPriChannel) {
        Intent intent = new Intent(context ,TrackedLauncher.class);
        intent.putExtra("showtype", showtype);
        intent.putExtra("Trigger", 7);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setTicker(context.getString(R.string.notification_ongoing));
        if(isNormalPriChannel)
            builder.setChannelId("TMMS_ONGOING_NOTIFICATION_CHANNEL");
        NotificationCompat.Builder builderFinally = ViewUtil.applyAlertLevel(ViewUtil.AlertLevel.NOTIFICATION, builder, context);
        builderFinally.setContentTitle(context.getString(R.string.notification_ongoing));
        builderFinally.setContentText(context.getString(R.string.notification_ongoing_desc));
        builderFinally.setContentIntent(pIntent);
        builderFinally.setGroup(NotificationConstants.GROUP_KEY);
        Notification notification = builderFinally.build();

        // Assignment replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    public static synchronized void refreshNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(30000);
        if(ViewUtil.isOreoOrLater() && ViewUtil.isForegroundServiceEnabled(context)){
            MainService mainService = MainService.getInstance();
            if(mainService != null){
                // stopForeground(true) also removes the old notification. A new one is shown only
                // when getShowTball allows it.
                mainService.stopForeground(true);
                if(AppPrefs.getShowTball()){
                    mainService.startForeground(30000, buildNotification(context, 0, false));
                }
            }
        }
    }

    public static synchronized void setState(NotificationState newstate) {
        state = newstate;
    }

    public static synchronized boolean isScanning() {
        return state == NotificationState.SCANNING;
    }

    public static enum NotificationState {
        NONE, PROTECTED, EXPIRES, EXPIRED, SCANNOTHREAT, ONDEMAINSCAN, SCANNING, UPDATE, OTHERS
    }

    /**
     * Returns false without posting unless the EULA is accepted, the ShowTball setting is on, the
     * license is not valid and no scan is in progress. The foreground path always builds with
     * showtype 0, while the NotificationManager path uses the given showtype.
     */
    public static synchronized boolean trySetNotification(Context context, int showtype, String reason) {

        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        if (!prefs.getEulaAccepted()) {
            Logger.warn(logTag, "Still not accept eula!");
            return false;
        }

        if(!AppPrefs.getShowTball()) {
            Logger.warn(logTag, "Settings not allow!");
            return false;
        }

        if (LicenseFacade.isLicenseValid(context)) {
            return false;
        }

        if (isScanning()) {
            return false;// only show ongoing if not scanning
        }

        // updateState returns false and stores PROTECTED only when the state differs, so the old
        // notification is cleared and rebuilt only on a change of state.
        if (!updateState(NotificationState.PROTECTED, false)) {
            refreshNotification(context);
        }

        if (ViewUtil.isOreoOrLater() && ViewUtil.isForegroundServiceEnabled(context)){
            MainService mainService = MainService.getInstance();
            if (mainService!= null)
                mainService.startForeground(30000, buildNotification(context, 0, true));
        }
        else{
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            nm.notify(30000,
                    buildNotification(context, showtype, true));
        }

        Logger.verbose(logTag, "trySetNotification for " + reason);

        return true;
    }

    // return whether the two type are same
    public static synchronized boolean updateState(NotificationState type,
                                                   boolean checkOnly) {

        // On a mismatch the new type is stored unless checkOnly is true, so a check-only call
        // never changes the state.
        if (type != state) {
            if (!checkOnly) {
                setState(type);
            }
            return false;
        }

        return true;
    }
}
