/*
 * Periodically decides whether to post a low-memory notification, or a combined
 * low-battery-and-memory one when the optimizer is active. NotifierBase's scheduler calls
 * shouldNotify and calls onTriggered only when it returns true. shouldNotify keeps a 24-hour gap
 * since the last posted alert and reports only the change into low memory, using lowMemoryPending
 * as an edge flag. The last-alert time is held in the static lastCheckTime, written through
 * AppPrefs, and reloaded from there on the first check. Both show methods post under the same
 * notification id.
 */
package com.pelsavio.optimizer.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class LowBatteryNotifier extends NotifierBase {
    /**
     * Created lazily from the first context passed in; later getInstance calls ignore their
     * context argument.
     */
    private static LowBatteryNotifier instance = null;
    /**
     * Set true only by a gated check that finds memory not low, and cleared by the next check that
     * finds it low, so each drop into low memory fires at most once.
     */
    private static boolean lowMemoryPending = false;
    private static long lastCheckTime = 0L;

    private LowBatteryNotifier(Context context) {
        super(context);
        // AppPrefs is initialised here because shouldNotify and onTriggered read and write the
        // last alert time through it.
        AppPrefs.init(context);
    }

    public static LowBatteryNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new LowBatteryNotifier(context);
        }
        return instance;
    }

    @Override
    protected boolean shouldNotify() {
        // Zero means not loaded yet, so the stored time is read here; if the stored time is also
        // zero it is read again on later checks, and the 24-hour test passes.
        if (lastCheckTime == 0L) {
            lastCheckTime = AppPrefs.getLastLowMemNotiTime();
        }
        
        // 24*60*60*1000L is 86,400,000 ms; an alert posted 23 hours ago still returns false here.
        if (System.currentTimeMillis() - lastCheckTime < 24*60*60*1000L) {
            return false;
        }
        if (FeatureGate.isFeatureEnabled(context, FeatureGate.FeatureType.OPTIMIZER)
                && ProviderConfig.isNeitherEnabled()
                && PreferenceHelper.getInstance(context).getEulaAccepted()) {
            if (MemoryUtil.isLowMemory(context)) {
                // Memory is low, but this fires only if an earlier check saw memory recover; if
                // memory is already low on the first gated check, nothing fires until it recovers
                // and drops again.
                if (lowMemoryPending) {
                    lowMemoryPending = false;
                    return true;
                }
                return false;
            }
            // memory is fine again, so the next low-memory state is reported
            lowMemoryPending = true;
        }
        return false;
    }

    /**
     * Uses the same gates and low-memory test as shouldNotify, but without the 24-hour gap or the
     * edge flag, so it reports whether the conditions hold right now.
     */
    public boolean canNotify() {
        return (FeatureGate.isFeatureEnabled(context, FeatureGate.FeatureType.OPTIMIZER)
                && ProviderConfig.isNeitherEnabled()
                && PreferenceHelper.getInstance(context).getEulaAccepted())
                && MemoryUtil.isLowMemory(context);
    }

    @Override
    protected void onTriggered() {
        // Returning here leaves the last-alert time unchanged, but shouldNotify has already
        // cleared lowMemoryPending, so this drop is not reported later.
        if (!PreferenceManager2.isLowMemoryAlertEnabled()) {
            return;
        }
        // The time is recorded before posting, both in memory and through AppPrefs, which starts a
        // new 24-hour gap.
        lastCheckTime = System.currentTimeMillis();
        AppPrefs.setLastLowMemNotiTime(lastCheckTime);
        // The combined notification goes out only when the optimizer is active and the low-battery
        // alert setting is on; otherwise the memory-only one is posted.
        if (BatteryModel.getInstance(context).isOptimizerActive() && PreferenceManager2.isLowBatteryAlertEnabled()) {
            showLowBatteryAndMemoryNotification();
        } else {
            showLowMemoryNotification();
        }
    }
    
    public void showLowMemoryNotification() {
        String notificationText = context.getString(R.string.notification_low_memory);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "TMMS_NOTIFICATION_CHANNEL")
        .setContentTitle(context.getApplicationContext().getString(R.string.notification_title_low_memory))
        .setContentText(notificationText)
        .setTicker(notificationText);
        // applyAlertStyle returns the builder to keep using, so the variable is reassigned.
        nBuilder = ViewUtil.applyAlertStyle(ViewUtil.AlertLevel.NOTIFICATION, nBuilder, context);

        Intent intent_notification;
        intent_notification = new Intent(context.getApplicationContext(), TrackedLauncher.class);    
        intent_notification.putExtra("Trigger", 11);       
        // Request code 104 differs from the 103 used by the combined alert, so the two pending
        // intents stay separate; FLAG_UPDATE_CURRENT refreshes the extras of an existing one with
        // the same code.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 104, intent_notification, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(contentIntent);
        Notification notification = nBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 70001 is shared with showLowBatteryAndMemoryNotification, so whichever is posted
        // later replaces the other on screen.
        nManager.notify(70001, notification);
        // Both notification kinds log the same event name and value.
        FirebaseEventTracker.getInstance(context).logEvent("LowMemoryBattery", "1");
    }

    /**
     * Follows the same steps as showLowMemoryNotification, with the combined texts, trigger extra
     * 14 and request code 103.
     */
    public void showLowBatteryAndMemoryNotification() {
        String notificationText = context.getString(R.string.notification_low_battery_and_memory);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "TMMS_NOTIFICATION_CHANNEL")
        .setContentTitle(context.getApplicationContext().getString(R.string.notification_title_low_battery_and_memory))
        .setContentText(notificationText)
        .setTicker(notificationText);
        nBuilder = ViewUtil.applyAlertStyle(ViewUtil.AlertLevel.NOTIFICATION, nBuilder, context);

        Intent intent_notification;
        intent_notification = new Intent(context.getApplicationContext(), TrackedLauncher.class);
        intent_notification.putExtra("Trigger", 14);
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 103, intent_notification,
                PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(contentIntent);
        Notification notification = nBuilder.build();
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(70001, notification);
        FirebaseEventTracker.getInstance(context).logEvent("LowMemoryBattery", "1");
    }
}
