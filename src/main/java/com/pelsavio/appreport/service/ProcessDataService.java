package com.pelsavio.appreport.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.pelsavio.appreport.cache.ReportDataManager;

/**
 * Runs on the JobIntentService worker thread. The extra keys must match what
 * ReportNotificationReceiver reads, or it shows zero counts.
 */
public class ProcessDataService extends JobIntentService {

    // One fixed job ID for this class, apart from RegistrationJobService's 10351.
    private static final int JOB_ID = 10352;

    // A job, not a started service, so the alarm's receiver may start it while the app is in the
    // background from API 26 on.
    public static void enqueueWork(Context context) {
        enqueueWork(context, ProcessDataService.class, JOB_ID, new Intent());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Must complete before the counts below are read.
        ReportDataManager.getInstance().refresh();

        Intent broadcastIntent = new Intent("com.pelsavio.appreport.DATA_LOAD_COMPLETE");
        // Explicit to this app: a manifest receiver gets no implicit broadcast from API 26 on.
        broadcastIntent.setPackage(getPackageName());

        broadcastIntent.putExtra("report_activity_num_for_notification",
                ReportDataManager.getInstance().getTotalScanCount());
        broadcastIntent.putExtra("report_risk_num_for_notification",
                ReportDataManager.getInstance().getTotalThreatCount());

        sendBroadcast(broadcastIntent);
    }
}
