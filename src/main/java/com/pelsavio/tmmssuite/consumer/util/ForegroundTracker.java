/*
 * Tracks whether any activity of the app is in the foreground, using lifecycle callbacks
 * registered once by init. A resume marks the app foreground at once and cancels any pending
 * background check; a pause schedules a check 500 ms later that reports background only if nothing
 * resumed in the meantime. Listeners get onForeground or onBackground only when the state changes,
 * and a listener that throws is logged without stopping the others.
 */
package com.pelsavio.tmmssuite.consumer.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = LogTagUtil.getTag(ForegroundTracker.class);

    private static ForegroundTracker instance;

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    /**
     * Copy-on-write, so dispatch iterates a snapshot and a change to the list during a callback
     * does not throw ConcurrentModificationException.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();

    private boolean inForeground = false;

    private boolean isPaused = true;

    /**
     * Bound to the looper of the thread that creates the tracker, which is where the delayed check
     * runs.
     */
    private Handler handler = new Handler();

    private Runnable pendingBackgroundCheck;

    private ForegroundTracker() {
    }

    /**
     * Returns null until init has been called.
     */
    public static ForegroundTracker getInstance() {
        return instance;
    }

    /**
     * Later calls do nothing, so the callbacks are registered only once.
     */
    public static void init(Application app) {
        if (instance == null) {
            instance = new ForegroundTracker();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    public boolean isForeground() {
        return inForeground;
    }

    public boolean isBackground() {
        return !inForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        isPaused = false;
        boolean wasBackground = !inForeground;
        inForeground = true;

        // Cancelling here stops a pause followed by a quick resume, as when one activity opens
        // another, from being reported as background.
        if (pendingBackgroundCheck != null)
            handler.removeCallbacks(pendingBackgroundCheck);

        if (wasBackground) {
            Logger.verbose(TAG, "went foreground");
            for (ForegroundListener listener : listeners) {
                try {
                    listener.onForeground();
                } catch (Exception e) {
                    Logger.verbose(TAG, "Listener threw exception!", e);
                }
            }
        } else {
            Logger.verbose(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isPaused = true;

        if (pendingBackgroundCheck != null) {
            handler.removeCallbacks(pendingBackgroundCheck);
        }
        // Report background only if no activity resumes within the delay
        handler.postDelayed(pendingBackgroundCheck = new Runnable() {
            @Override
            public void run() {
                // Example: activity A pauses at 0 ms and B resumes at 100 ms; the check posted at
                // 0 is removed, so nothing fires. If nothing resumes, at 500 ms both inForeground
                // and isPaused are true, so background is reported once.
                if (inForeground && isPaused) {
                    inForeground = false;
                    Logger.verbose(TAG, "went background");
                    for (ForegroundListener listener : listeners) {
                        try {
                            listener.onBackground();
                        } catch (Exception e) {
                            Logger.verbose(TAG, "Listener threw exception!", e);
                        }
                    }
                } else {
                    Logger.verbose(TAG, "still foreground");
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

}
