/*
 * Records the current time in LastUsedDatabase for each package a ScanSummary reports through
 * onPackageChanged, acting as a single process-wide listener. attach registers it with one monitor
 * at a time, and detach unregisters it so another monitor can be attached.
 */
package com.pelsavio.appmanager;

import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

public class LastUsedTracker implements ScanSummary.AppChangeListener {
    private static LastUsedTracker instance = null;
    private ScanSummary monitor = null;
    private static String defaultPackage;

    private LastUsedTracker() {}

    public static synchronized LastUsedTracker getInstance() {
        if (instance == null) {
            instance = new LastUsedTracker();
            defaultPackage = AppUtils.getDeviceInfo(AppContextProvider
                    .getContext(AppContextHolder.app));
        }
        return instance;
    }

    /**
     * Ignored while already attached, so a different monitor is not registered until detach is
     * called.
     */
    public synchronized void attach(ScanSummary monitor) {
        if (this.monitor == null) {
            this.monitor = monitor;
            monitor.addListener(this);
        }
    }

    @Override
    public void onPackageChanged(String current, String previous) {
        // Null packages and the package equal to the value from AppUtils.getDeviceInfo are not
        // recorded.
        if (current == null)
            return;
        if (defaultPackage != null && current.equals(defaultPackage))
            return;

        long lastUsedTime = System.currentTimeMillis();
        LastUsedDatabase.getInstance().setLastUsedTime(current, lastUsedTime);
    }

    public synchronized void detach() {
        if (this.monitor != null) {
            this.monitor.removeListener(this);
            this.monitor = null;
        }
    }
}
