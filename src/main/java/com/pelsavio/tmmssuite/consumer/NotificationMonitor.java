/*
 * Receives callbacks from the platform notification listener, which the system only binds after
 * the user grants notification access. It logs that a notification was posted or removed and reads
 * nothing from it.
 */
package com.pelsavio.tmmssuite.consumer;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.pelsavio.tmmssuite.core.sys.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitor extends NotificationListenerService {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Logger.info(NotificationMonitor.class.getSimpleName(), "Notification posted");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Logger.info(NotificationMonitor.class.getSimpleName(), "Notification removed");
    }
}
