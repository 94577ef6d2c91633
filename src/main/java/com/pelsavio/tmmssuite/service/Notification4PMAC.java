/*
 * Posts one auto-cancelling notification under a fixed id; tapping it opens the given URI with
 * ACTION_VIEW. clearNotification removes it by the same id.
 */
package com.pelsavio.tmmssuite.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class Notification4PMAC {
    public static final String TAG = ServiceConfig.makeLogTag(Notification4PMAC.class);
    /**
     * Both methods share this id, so a new post replaces the previous notification and clear
     * removes it.
     */
    public static int PMAC_NOTIFICATION_ID = 1014;

    public static void setNoGoogleAccountNotification(Context context, String message, String button) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(button));
        // Request code 106 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its URI
        // on each call.
        PendingIntent pintent = PendingIntent.getActivity(context, 106, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL").setTicker(message);
        NotificationCompat.Builder builder2 = ViewUtil.applyStyle(ViewUtil.AlertLevel.NOTIFICATION, builder, context);
        Notification nf = ViewUtil.setContent(builder2, context.getString(R.string.notification_ongoing), message, pintent).build();
        // Assigning flags replaces any flags the builder set, leaving only FLAG_AUTO_CANCEL, so a
        // tap dismisses the notification.
        nf.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(PMAC_NOTIFICATION_ID, nf);
    }

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PMAC_NOTIFICATION_ID);
    }
}
