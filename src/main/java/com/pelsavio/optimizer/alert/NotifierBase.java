/*
 * Base for notifiers that poll a condition on one background thread. startScheduling runs a task
 * first after 100 seconds, then again 300 seconds after each run ends, and the task calls
 * onTriggered only when shouldNotify returns true.
 */
package com.pelsavio.optimizer.alert;

import android.content.Context;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class NotifierBase {
    protected Context context;
    private ScheduledThreadPoolExecutor executor = null;

    protected NotifierBase(Context context) {
        this.context = context;
        executor = new ScheduledThreadPoolExecutor(1);
    }

    protected abstract boolean shouldNotify();

    protected abstract void onTriggered();

    public void startScheduling() {
        if (executor != null) {
            // Each call adds another periodic task. If a run throws, the executor suppresses that
            // task's later runs.
            executor.scheduleWithFixedDelay(new SchedulerTask(),
            		100 , 300, TimeUnit.SECONDS);
        }
    }

    class SchedulerTask implements Runnable {
        @Override
        public void run() {
            if (shouldNotify()) {
                onTriggered();
            }
        }
    };
}
