/*
 * Posts and cancels the content shield notifications, and reports whether the feature is active.
 * The permission and risk helpers each build an intent to TrackedLauncher with their own "Trigger"
 * extra and pass it to showNotification. showNotification posts only when a NotificationManager is
 * available and the CONTENT_SHIELD feature gate is on, and it logs a tracking event after each
 * post. The permission notification always uses id 8290, so cancelPermissionNotification can
 * remove it. isEnabled combines a settings flag with a permission check.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

public class ContentShieldUtil {
    public static void cancelPermissionNotification(Context context) {
        // The id must match the 8290 that showPermissionNotification posts with, or the
        // notification stays on screen.
        cancelNotification(context, 8290);
    }
    public static void showPermissionNotification(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), TrackedLauncher.class);
        // The Trigger extra is 24 here and 22 in showRiskNotification, so the two notifications
        // carry different values to the launcher.
        intent.putExtra("Trigger", 24);
        showNotification(context, 8290, context.getString(R.string.feature_demo_permission_title), context.getString(R.string.feature_demo_permission_desc),
                intent);
    }
    public static void cancelNotification(final Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }
    /**
     * notifyId comes from the caller, and posting again with the same id replaces the notification
     * already shown under it.
     */
    public static void showRiskNotification(final Context context, int notifyId, int titleRes, int descRes) {
        Intent intent = new Intent(context.getApplicationContext(), TrackedLauncher.class);
        intent.putExtra("Trigger", 22);

        showNotification(context, notifyId, context.getString(titleRes), context.getString(descRes), intent);
    }
    @SuppressWarnings("deprecation")
    public static void showNotification(final Context context, int id, String title, String description, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // When the gate is off, the method returns before building anything, so no notification is
        // posted and no event is logged.
        if(!FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD)) {
            return;
        }

        Logger.error("CSUtil", "setNotification, condition matched");
        // Every call uses request code 107 and an intent to the same component, so they share one
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras, which means an older
        // notification still on screen also launches with the latest Trigger value.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 107,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "TMMS_NOTIFICATION_CHANNEL";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId).setTicker(title);
        mBuilder = ViewUtil.applyAlertStyle(ViewUtil.AlertLevel.CAUTION, mBuilder, context);
        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        Notification notification = ViewUtil.setNotificationContent(mBuilder, title, description, resultPendingIntent).build();
        // This assignment replaces any flags the builder set rather than adding to them. It leaves
        // only auto-cancel, so the notification is dismissed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, notification);

        FirebaseEventTracker.getInstance(context).logFeatureReceive("SafeSurfingDemo");
    }


    public static boolean isEnabled() {
        // Both conditions must hold: the WRS status flag is set and the required permission is
        // granted.
        return (WtpSettings.getInstance().isWrsStatus() && PermissionUtil.hasRequiredPermission());
    }
}
