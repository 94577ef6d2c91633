/*
 * Runs token registration as JobIntentService work for Android O and later, delegating to
 * RegistrationAgent.onHandleIntent.
 */
package com.pelsavio.tmmssuite.service.fcm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class RegistrationJobService extends JobIntentService {

    private static final int JOB_ID = 10351;

    public static void enqueueWork(Context context) {
        // The intent carries nothing because onHandleWork ignores it; JOB_ID must stay the same
        // for every enqueue of this service.
        enqueueWork(context, RegistrationJobService.class, JOB_ID, new Intent());
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        RegistrationAgent.onHandleIntent(this);
    }
}
