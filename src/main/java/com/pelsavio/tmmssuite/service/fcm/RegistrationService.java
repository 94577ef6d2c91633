/*
 * Runs token registration on the IntentService worker thread for releases before Android O; the
 * intent is ignored and RegistrationAgent does all the work.
 */
package com.pelsavio.tmmssuite.service.fcm;

import android.app.IntentService;
import android.content.Intent;

public class RegistrationService extends IntentService {

    private static final String TAG = "RegistrationService";

    public RegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RegistrationAgent.onHandleIntent(this);
    }
}
