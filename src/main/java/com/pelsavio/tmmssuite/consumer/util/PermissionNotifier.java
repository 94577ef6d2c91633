/*
 * Shows or clears a single notification asking the user to grant permissions, using one
 * notification ID so a new notification replaces the old one and cancel removes it.
 * checkPermissions tests eight conditions and cancels the notification only when all of them pass;
 * any failure shows it and logs a warning. The notification opens TrackedLauncher with a Trigger
 * extra and dismisses itself when tapped, and each display is logged as a PermissionRequire
 * feature event.
 */
package com.pelsavio.tmmssuite.consumer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class PermissionNotifier {
    private static final String TAG = LogTagUtil.getTag(PermissionNotifier.class);
    private static final int NOTIFICATIOIN_ID_PERMISSION = 100;

    public static void cancelNotification(Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(NOTIFICATIOIN_ID_PERMISSION);
    }

    public static void checkPermissions(Context context) {
        boolean phoneFlag = PermissionUtil.hasPermission(context, "android.permission.CALL_PHONE");
        // Camera counts as granted when lost device protection is off, so it is required only
        // while that feature is on.
        boolean camFlag = !AntitheftHelper.isLostDeviceProtectionEnabled()
                || PermissionUtil.hasPermission(context, "android.permission.CAMERA");
        boolean storageFlag = PermissionUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        boolean locationFlag = PermissionUtil.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
        boolean displayFlag = PermissionUtil.hasDisplayPermission(context);
        boolean lockFlag = PermissionUtil.hasLockPermission();
        boolean accessFlag = PermissionUtil.hasAccessPermission(context);
        boolean protectionFlag = PermissionUtil.hasProtectionPermission(context);
        if (phoneFlag && camFlag && storageFlag && locationFlag && displayFlag && lockFlag && accessFlag && protectionFlag) {
            cancelNotification(context);
        } else {
            showPermissionNotification(context);
            Logger.warn(TAG, "Show for Permission check notification");
        }

    }

    private static void showPermissionNotification(Context context) {
        Logger.info("CheckPermissionNotification Show notification");
        if (context == null)
            return;
        String title = context.getString(R.string.notification_check_permission_title);
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String content = context.getString(R.string.notification_check_permission_content);
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("Trigger", 12);
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 101 and replaces its
        // extras with those of the new intent.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL");
        builder.setTicker(content);
        NotificationCompat.Builder notifiBuilder = ViewUtil.setContent(
                ViewUtil.applyAlertLevel(ViewUtil.AlertLevel.NOTIFICATION, builder, context), title, content,
                mPendingIntent);
        Notification n = notifiBuilder.build();
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        n.flags = Notification.FLAG_AUTO_CANCEL;

        mNM.notify(NOTIFICATIOIN_ID_PERMISSION, n);
        // Runs on each display, so repeated checks with missing permissions log repeated events.
        FirebaseEventTracker.getInstance(context).logFeatureReceive("PermissionRequire");
        Logger.info("CheckPermissionNotification PendIntent:" + mPendingIntent);
    }
}
