package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.service.fcm.RegistrationAgent;

/**
 * Asks the push service for a registration id. The answer comes back to NetworkCommunicationService
 * as a com.google.android.c2dm.intent.REGISTRATION intent, which ends this job.
 */
public class C2DMRegistrationJob extends NetworkBaseJob {
    public C2DMRegistrationJob(Boolean isRetryWhenPossible, Boolean requireNetwork, Boolean requireWakeLock, String senderId, String jobID) {
        super("com.pelsavio.tmmssuite.start.C2DMRegistrationJob", "com.pelsavio.tmmssuite.C2DMRegistrationJob.succ",
                "com.pelsavio.tmmssuite.C2DMRegistrationJob.erro", isRetryWhenPossible, requireNetwork, requireWakeLock, jobID);
    }

    @Override
    protected void execute() {
        RegistrationAgent.start(serviceDelegate.getApplicationContext());
    }
}
