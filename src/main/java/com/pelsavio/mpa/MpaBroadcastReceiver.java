package com.pelsavio.mpa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelsavio.mpa.datacollect.DataCollector;
import com.pelsavio.mpa.datacollect.WifiMacAddressCollector;
import com.pelsavio.mpa.feedback.DefaultFeedbackManager;

/**
 * Hands the MPA alarms and the system events to data collection and the upload scheduler.
 */
public class MpaBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Context app = context.getApplicationContext();
        DataCollector collector = DataCollector.getInstance(app);
        DefaultFeedbackManager feedback = DefaultFeedbackManager.getOrCreate(app);
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                feedback.notifyAppStarted();
                collector.collectOnBootAlarm();
                break;
            case "com.pelsavio.mpa.ALARM_DATA_COLLECT":
                collector.collectOnBootAlarm();
                break;
            case "com.pelsavio.mpa.ALARM_FEEDBACK":
                feedback.startUploads();
                break;
            case Intent.ACTION_POWER_CONNECTED:
                // The time on battery since the last plug event decides, so it is read before
                // this plug is recorded.
                collector.collectOnPlugged();
                collector.recordPluggedTime();
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                collector.recordUnpluggedTime();
                break;
            case Intent.ACTION_TIME_CHANGED:
                collector.resetIntervals();
                feedback.onTimeChanged();
                break;
            case Intent.ACTION_MEDIA_MOUNTED:
                feedback.onSdCardMounted();
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                WifiMacAddressCollector.getInstance(app).onNetworkChanged();
                feedback.flushQueue();
                break;
            default:
                break;
        }
    }
}
