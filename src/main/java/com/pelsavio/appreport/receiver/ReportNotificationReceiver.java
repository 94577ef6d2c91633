/*
 * Shows the report notification and runs the data refresh behind it, in two passes through
 * onReceive. An intent without the DATA_LOAD_COMPLETE action starts ProcessDataService. The
 * repeating alarm of ReportNotificationService sends one such actionless intent.
 * ProcessDataService refreshes ReportDataManager and broadcasts DATA_LOAD_COMPLETE, carrying the
 * scan and threat counts as extras. An intent with that action turns the counts into notification
 * text, posts it, and stores the next report time in AppPrefs.
 */
package com.pelsavio.appreport.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.pelsavio.appreport.ReportHelper;
import com.pelsavio.appreport.activity.ReportMainActivity;
import com.pelsavio.appreport.service.ProcessDataService;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class ReportNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ReportNotificationReceiver", "onReceive");

        // Without a context nothing can be posted or enqueued, so the intent is dropped.
        if (context == null) {
            return;
        }

        // A null intent leaves the action empty, so it takes the refresh branch; getAction
        // returning null does the same, so the notification branch never reads extras from a null
        // intent.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }

        if (action != null && action.equals("com.pelsavio.appreport.DATA_LOAD_COMPLETE")) {
            // Missing extras default to 0, so the text falls back to the no-risk plural message
            // with a count of 0.
            showNotification(context, intent.getIntExtra("report_activity_num_for_notification", 0),
                    intent.getIntExtra("report_risk_num_for_notification", 0));

            // This is stored after the notification is posted. ReportNotificationService reads it
            // when it schedules its alarm, and it computes a time itself, passing true, only when
            // nothing is stored.
            long nextReportTimestamp = ReportHelper.getNextReportTimestamp(false);
            AppPrefs.setNextTimeToTriggerNotification(nextReportTimestamp);

        } else {
            ProcessDataService.enqueueWork(context);
        }
    }


    private void showNotification(Context context, int activityCount, int risksCount) {

        Spanned notificationMsg = buildContentText(context, activityCount, risksCount);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "TMMS_NOTIFICATION_CHANNEL")
                .setContentTitle(context.getApplicationContext().getString(R.string.report_main_page_title))
                .setContentText(notificationMsg)
                .setTicker(notificationMsg);

        NotificationCompat.Builder styledBuilder = ViewUtil.applyStyle(ViewUtil.AlertLevel.NOTIFICATION,
                builder, context);


        Intent intent = new Intent(context.getApplicationContext(), ReportMainActivity.class);

        // FLAG_UPDATE_CURRENT with a fixed request code makes every post reuse one PendingIntent
        // that opens ReportMainActivity.
        Notification n = styledBuilder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(),
                103, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();

        // Removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // A fixed notification ID makes each new report replace the previous notification instead
        // of adding another.
        notificationManager.notify(30583, n);

        FirebaseEventTracker.getInstance(context).logFeatureReceive(("MonthlyReport"));
    }

    private Spanned buildContentText(Context context, int activityCount, int risksCount) {
        String notificationMsg;

        // Any risk count takes precedence over the activity count. With 12 activities and 0 risks,
        // the normal plural text gets 12. With 1 risk, the risk singular text is used whatever the
        // activity count.
        if (risksCount == 0) {
            if (activityCount == 1) {
                notificationMsg = String.format(context.getResources().getString(R.string.report_content_normal_singular),
                        activityCount);
            } else {
                notificationMsg = String.format(context.getResources().getString(R.string.report_content_normal_non_singular),
                        activityCount);
            }
        } else {
            if (risksCount == 1) {
                // Risk counts are passed as a String, so the risk strings' placeholder must accept
                // one, such as %s; a %d there would throw IllegalFormatConversionException.
                notificationMsg = String.format(context.getResources().getString(R.string.report_content_risk_singular),
                        "" + risksCount);
            } else {
                notificationMsg = String.format(context.getResources().getString(R.string.report_content_risk_non_singular),
                        "" + risksCount);
            }
        }

        // Parses the formatted text as HTML, so markup in the resource strings becomes styled
        // spans.
        return Html.fromHtml(notificationMsg);
    }
}
