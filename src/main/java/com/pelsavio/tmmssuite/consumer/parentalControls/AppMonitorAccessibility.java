/*
 * Adapts accessibility events into foreground-package reports for the app lock. setMonitoring
 * takes the agent from AppLockMonitor.getLockService() and, through the WTPService host, switches
 * the package filter and package hiding on or off to match. needToHandleEvent gates events, and
 * onAccessibilityEvent passes each event's package name to the agent's onForegroundChanged. Each
 * constructed instance publishes itself through a weak static reference for getActiveInstance.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.wtp.browseroper.AccessibilityEventHandler;
import com.pelsavio.tmmssuite.wtp.browseroper.BaseAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import java.lang.ref.WeakReference;

public class AppMonitorAccessibility extends BaseAccessibility implements AccessibilityEventHandler {
    /**
     * Only clicks, window state changes and window-list changes pass needToHandleEvent.
     */
    private static int eventMask = AccessibilityEvent.TYPE_VIEW_CLICKED |
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED |
            AccessibilityEvent.TYPE_WINDOWS_CHANGED;

    private Context appContext;
    private ScanSummary lockService;

    /**
     * Weak, so the static slot does not keep an inactive instance alive; getActiveInstance returns
     * null once it is collected.
     */
    private static WeakReference<AppMonitorAccessibility> instanceRef;

    public static AppMonitorAccessibility getActiveInstance() {
        return instanceRef != null && instanceRef.get() != null ? instanceRef.get() : null;
    }

    /**
     * Packages are hidden exactly while an agent is held.
     */
    private void updateServiceState() {
        boolean lock = (lockService != null);
        ((WTPService)m_Service).setPackagesHidden(lock);
    }

    /**
     * The agent is read at call time. If AppLockMonitor has not attached one yet, the filter is
     * switched on but events are still dropped until setMonitoring runs again.
     */
    public void setMonitoring(boolean monitoring) {
        boolean shouldWork = false;

        if (monitoring) {
            lockService = AppLockMonitor.getLockService();
            shouldWork = true;
        } else {
            lockService = null;
            shouldWork = false;
        }

        ((WTPService)m_Service).switchPackageFilter(shouldWork);
        updateServiceState();
    }

    @Override
    public boolean needToHandleEvent(AccessibilityEvent accessibilityEvent) {
        if (!super.needToHandleEvent(accessibilityEvent)) {
            return false;
        }

        if (lockService == null) {
            return false;
        }

        // Re-check event type
        int etype = accessibilityEvent.getEventType();

        if ((etype & eventMask) == 0) {
            return false;
        }

        return !LicenseFacade.isLicenseValid(appContext.getApplicationContext());
    }

    protected AppMonitorAccessibility() {
        super(null, 0);
    }

    public AppMonitorAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service, 0);
        appContext = service.getApplicationContext();
        instanceRef = new WeakReference<AppMonitorAccessibility>(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Concatenation turns the CharSequence into a String; a null package name becomes the text
        // "null".
        String pkg = "" + accessibilityEvent.getPackageName();


        Logger.error("AppMonitorAccessibility", "Received event from: " + pkg);
        if (lockService != null) {
            lockService.onForegroundChanged(pkg);
        }
    }
}
