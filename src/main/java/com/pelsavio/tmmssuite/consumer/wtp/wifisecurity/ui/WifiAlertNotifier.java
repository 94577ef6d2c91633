/*
 * Posts and removes the Wi-Fi alert notification. showWifiAlert builds a notification titled with
 * the connected network's SSID that opens WifiScanResultActivity with from_source set to
 * wifi_alert, posts it under id 50017 and logs a WifiAlert receive event. cancelWifiAlert removes
 * whatever notification holds that same id, so the two methods must keep the id in step.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class WifiAlertNotifier {

    public static void showWifiAlert(Context context) {
        Intent it = new Intent(context, WifiScanResultActivity.class);
        it.putExtra("from_source", "wifi_alert");
        // NEW_TASK lets the activity start from a context that is not an activity; CLEAR_TOP
        // reuses an existing WifiScanResultActivity by clearing the activities above it.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String title = String.format(context.getString(R.string.wifi_alert_notification_title),
                NetworkUtils.getConnectedWifiSsid(context));
        String contentText = context.getString(R.string.wifi_alert_notification_content);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT makes a repeated alert update the extras of the existing pending
        // intent with this request code instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                17, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL");
        nb.setTicker(title);

        nb = ViewUtil.applyAlertLevel(ViewUtil.AlertLevel.CAUTION, nb, context);
        nb = ViewUtil.setNotificationContent(nb, title, contentText, contentIntent);

        Notification notification = nb.build();
        // Tapping the notification removes it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(50017, notification);

        FirebaseEventTracker.getInstance(context).logFeatureReceive("WifiAlert");
    }

    public static void cancelWifiAlert(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(50017);
    }

}
