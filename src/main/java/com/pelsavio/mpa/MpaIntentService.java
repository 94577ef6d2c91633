package com.pelsavio.mpa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.mpa.datacollect.DataCollector;
import com.pelsavio.mpa.datacollect.DataCollector2;
import com.pelsavio.mpa.feedback.DefaultFeedbackManager;

/**
 * Runs the MPA work off the main thread: "data_collect" collects and caches a device report,
 * "data_feedback" uploads the cached records.
 */
public class MpaIntentService extends IntentService {
    private static final String TAG = LogUtil.getTag(MpaIntentService.class);

    public MpaIntentService() {
        super("MpaIntentService");
    }

    /** fromAlarm tells whether the work was started by a scheduled alarm. */
    public static void start(Context context, String task, boolean fromAlarm) {
        Intent intent = new Intent(context, MpaIntentService.class);
        intent.putExtra("task", task);
        intent.putExtra("from_alarm", fromAlarm);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String task = intent.getStringExtra("task");
        if (LogUtil.LogConfig.debug) Log.d(TAG, "task " + task + ", from alarm: " + intent.getBooleanExtra("from_alarm", false));
        if ("data_collect".equals(task)) {
            if (new DataCollector2(this).collect()) {
                DataCollector.getInstance(this).recordCollectTime();
            }
        } else if ("data_feedback".equals(task)) {
            DefaultFeedbackManager.getOrCreate(getApplicationContext()).runNow();
        }
    }
}
