/*
 * Obtains the Firebase instance-ID token and reports it, or the failure, to
 * NetworkCommunicationService as REGISTRATION intents, then subscribes to the fixed topic list.
 * start picks the runner by API level: JobIntentService work on Android O and later, a plain
 * IntentService before. Both runners call onHandleIntent, which only registers a success listener,
 * so the token work happens asynchronously after it returns.
 */
package com.pelsavio.tmmssuite.service.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;

import java.io.IOException;

public class RegistrationAgent {

    private static final String TAG = "RegistrationAgent";
    /**
     * Every entry is subscribed after each successful token fetch.
     */
    private static final String[] TOPICS = { "global" };

    /**
     * Synchronous failures from getting the instance or requesting the ID are caught below and
     * reported with the exception message as the error extra.
     */
    public static void onHandleIntent(final Context context) {

        try {
            FirebaseInstanceId
                    .getInstance()
                    .getInstanceId()
                    .addOnSuccessListener(
                            new OnSuccessListener<InstanceIdResult>() {
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    try {
                                        String token = instanceIdResult.getToken();
                                        Log.d(TAG, "GCM Registration newToken: " + token);
                                        // The token is reported before topics are subscribed; if
                                        // subscribing throws, the token has already been sent and
                                        // an error intent follows it.
                                        sendRegistrationToServer(context, token);
                                        subscribeTopics(context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "GCM failed to complete token refresh: ", e);
                                        sendErrorToServer(context, e.getMessage());
                                    }
                                }
                            });
        } catch (Exception e) {
            Log.w(TAG, "GCM failed to complete token refresh: ", e);
            sendErrorToServer(context, e.getMessage());
        }
    }

    private static void sendErrorToServer(Context context, String error) {
        Log.d(TAG, "GCM sendErrorToServer: " + error);
        // Success and failure share this action and differ only in the extra key, "error" here
        // versus "registration_id" for a token.
        final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.putExtra("error", error);
        NetworkCommunicationService.runIntentInService(context, intent);
    }

    private static void sendRegistrationToServer(Context context, String token) {
        Log.d(TAG, "GCM sendRegistrationToServer, token: " + token);
        final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.putExtra("registration_id", token);
        NetworkCommunicationService.runIntentInService(context, intent);
    }

    public static void start(final Context context) {
        Log.i(TAG, "GCM start RegistrationService");
        try {
            // Background service starts are restricted from Android O, so there the work goes
            // through the job queue instead of startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RegistrationJobService.enqueueWork(context);
            } else {
                context.startService(new Intent(context, RegistrationService.class));
            }

        } catch (Exception e) {
            Log.e(TAG, "GCM failed to start RegistrationService");
            e.printStackTrace();
        }
    }

    private static void subscribeTopics(Context context) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
