package com.pelsavio.appreport.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.pelsavio.appreport.cache.ReportDataManager;

/**
 * Runs on the IntentService worker thread. The extra keys must match what
 * ReportNotificationReceiver reads, or it shows zero counts.
 */
public class ProcessDataService extends IntentService {
    public ProcessDataService() {
        super("ProcessDataService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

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
