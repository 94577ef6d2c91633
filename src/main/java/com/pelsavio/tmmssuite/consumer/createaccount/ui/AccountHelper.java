package com.pelsavio.tmmssuite.consumer.createaccount.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;

/**
 * A Play purchase made without an account waits for one: this posts the prompt that opens
 * SetUpAccountDialog and ends it once an account exists.
 */
public class AccountHelper {
    private static final int NOTIFICATION_ID_IAP = 2301;

    public static void showIapPrompt(Context context) {
        Logger.info("show IAP account setup prompt");
        Intent intent = new Intent(context, SetUpAccountDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_IAP, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL");
        ViewUtil.setContent(ViewUtil.applyAlertLevel(ViewUtil.AlertLevel.NOTIFICATION, builder, context),
                context.getString(R.string.iap_setup_account_title),
                context.getString(R.string.iap_setup_account_content), pendingIntent);
        getManager(context).notify(NOTIFICATION_ID_IAP, builder.build());
    }

    public static void dismissIapNotification(Context context) {
        getManager(context).cancel(NOTIFICATION_ID_IAP);
    }

    /** The account is set up: the purchase no longer waits, the prompt and its dialog close. */
    public static void resetAccountState(Context context) {
        PreferenceHelper.getInstance(context).setupAccountCompeted(true);
        dismissIapNotification(context);
        Intent intent = new Intent("com.pelsavio.tmmssuite.setupaccount.finish");
        intent.addCategory(context.getPackageName());
        if (ViewUtil.useLocalBroadcast()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
