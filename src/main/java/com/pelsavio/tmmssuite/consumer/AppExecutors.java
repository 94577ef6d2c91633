/*
 * Supplies one process-wide set of three executors, created on the first getInstance call. The
 * background executor is a single thread, so its tasks run one at a time in the order they were
 * submitted. The parallel executor is a pool of three threads. The main executor posts tasks to
 * the main thread's looper.
 */
package com.pelsavio.tmmssuite.consumer;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private static final Object lock = new Object();
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile AppExecutors instance;

    private final Executor backgroundExecutor;
    private final Executor parallelExecutor;
    private final Executor mainExecutor;

    private AppExecutors(Executor backgroundExecutor, Executor parallelExecutor, Executor mainExecutor) {
        this.backgroundExecutor = backgroundExecutor;
        this.parallelExecutor = parallelExecutor;
        this.mainExecutor = mainExecutor;
    }

    public static AppExecutors getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppExecutors(Executors.newSingleThreadExecutor(),
                            Executors.newFixedThreadPool(3),
                            new MainThreadExecutor());
                }
            }
        }
        return instance;
    }

    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    private static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so posted commands run on the main thread whichever thread
         * calls execute.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    }
}
