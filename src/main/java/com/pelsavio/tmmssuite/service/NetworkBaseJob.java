package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pelsavio.tmmssuite.core.sys.Logger;

/**
 * A job the NetworkCommunicationService runs on its executor. Results go out as broadcasts to the
 * job's success or error action with a JobResult under "job_result".
 */
public abstract class NetworkBaseJob implements Runnable {
    public static final String TAG = ServiceConfig.makeLogTag(NetworkBaseJob.class);
    public String jobID;
    public NetworkCommunicationService serviceDelegate;
    public String startJobIntentAction;
    public String onSuccessIntentAction;
    public String onErrorIntentAction;
    /** Retry later on a recoverable error instead of failing at once. */
    public boolean isRetryWhenPossible;

    public NetworkBaseJob(String startJobIntentAction, String onSuccessIntentAction, String onErrorIntentAction,
            Boolean isRetryWhenPossible, Boolean requireNetwork, Boolean requireWakeLock, String jobID) {
        this.startJobIntentAction = startJobIntentAction;
        this.onSuccessIntentAction = onSuccessIntentAction;
        this.onErrorIntentAction = onErrorIntentAction;
        this.isRetryWhenPossible = isRetryWhenPossible != null && isRetryWhenPossible;
        this.jobID = jobID;
    }

    protected abstract void execute();

    @Override
    public void run() {
        execute();
    }

    public void setServiceDelegate(NetworkCommunicationService serviceDelegate) {
        this.serviceDelegate = serviceDelegate;
    }

    /** A retrying job waits in the store for the retry alarm; any other job fails with the code. */
    protected void handleRecoverableError(int errorCode) {
        if (!isRetryWhenPossible) {
            handleUnRecoverableError(errorCode);
            return;
        }
        long backoff = NetworkJobManager.getBackoffMs();
        Logger.warn(TAG, "job " + jobID + " error " + errorCode + ", retry in " + backoff + " ms");
        serviceDelegate.jobStore.updateMemoryJobStatus(jobID, "status_waitretry");
        scheduleJob(backoff, serviceDelegate.am, serviceDelegate.getApplicationContext());
    }

    protected void handleUnRecoverableError(int errorCode) {
        serviceDelegate.jobStore.deleteJob(jobID);
        if (onErrorIntentAction != null) {
            NetworkCommunicationService.sendErrorBroadCast(errorCode, onErrorIntentAction, serviceDelegate.getApplicationContext());
        }
    }

    protected void onSuccess(JobResult result) {
        if (onSuccessIntentAction != null) {
            NetworkCommunicationService.sendBroadCastJobResult(result, onSuccessIntentAction, serviceDelegate.getApplicationContext());
        }
    }

    protected void sendErrorBroadCast(JobResult result) {
        if (onErrorIntentAction != null) {
            NetworkCommunicationService.sendBroadCastJobResult(result, onErrorIntentAction, serviceDelegate.getApplicationContext());
        }
    }

    protected void unLockJobWake() {
        NetworkCommunicationService.releaseWakeLock();
    }

    /** Sets the alarm that sends com.pelsavio.job.retry to NetworkCommunicationReceiver after backoffMs. */
    public static void scheduleJob(long backoffMs, AlarmManager am, Context context) {
        Intent intent = new Intent("com.pelsavio.job.retry");
        intent.setClass(context, NetworkCommunicationReceiver.class);
        intent.addCategory(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + backoffMs, pi);
    }
}
