/*
 * Keeps one process-wide broadcast receiver for screen on and off and passes each change to every
 * subscribed listener. The receiver is registered when the first listener is added and
 * unregistered when the list becomes empty, and the registered flag keeps both steps idempotent.
 * Dispatch holds the listener lock, so additions and removals wait until it finishes.
 */
package com.pelsavio.billingsecurity.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ScreenStateMonitor {
    private boolean registered = false;
    private BroadcastReceiver screenReceiver;
    private final Context context;
    private final List<ScreenStateListener> listeners = new ArrayList<ScreenStateListener>();
    private static ScreenStateMonitor instance = null;

    /**
     * The context given on the first call is kept; contexts passed on later calls are ignored.
     */
    public static synchronized ScreenStateMonitor getInstance(Context context) {
        if (instance == null)
            instance = new ScreenStateMonitor(context);
        return instance;
    }

    private ScreenStateMonitor(Context context) {
        this.context = context;
    }

    private synchronized void registerReceiver() {
        if (registered)
            return;
        registered = true;
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    dispatchScreenState(true);
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    dispatchScreenState(false);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenReceiver, intentFilter);
    }

    private synchronized void unregisterReceiver() {
        if (!registered)
            return;
        registered = false;
        context.unregisterReceiver(screenReceiver);
        screenReceiver = null;
    }

    /**
     * Adds without a duplicate check, so a listener added twice is called twice per change.
     */
    public void addListener(ScreenStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        if (listeners.size() == 1) {
            // first listener added, trigger registration
            registerReceiver();
        }
    }


    /**
     * Called from the receiver for each screen on and off broadcast.
     */
    void dispatchScreenState(boolean screenOn) {
        synchronized (listeners) {
            for (ScreenStateListener l : listeners) {
                l.onScreenStateChanged(screenOn);
            }
        }
    }

    public void removeListener(ScreenStateListener listener) {
        // The size is checked after removal, so the receiver is unregistered only when no
        // listener remains.
        synchronized (listeners) {
            listeners.remove(listener);
        }
        if (listeners.isEmpty()) {
            // last listener was removed, trigger unregistration
            unregisterReceiver();
        }
    }

    public interface ScreenStateListener {
        void onScreenStateChanged(boolean screenOn);
    }

}
