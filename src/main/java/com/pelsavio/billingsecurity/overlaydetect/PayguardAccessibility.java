/*
 * Adapts the accessibility service as a BaseAccessibility handler that feeds window events to an
 * OverlayDetectionEngine. The constructor adds the window and click event types and the pay guard
 * package lists to the service info, then builds the engine on a background thread; until it is
 * stored, needToHandleEvent rejects every event. needToHandleEvent filters by event type, license
 * state and the engine's shouldCheckPackage, and onAccessibilityEvent passes accepted events on.
 * onDestroy releases the engine, and a weak static reference lets the engine reach the live
 * instance to re-register packages.
 */
package com.pelsavio.billingsecurity.overlaydetect;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.wtp.browseroper.AccessibilityEventHandler;
import com.pelsavio.tmmssuite.wtp.browseroper.BaseAccessibility;

import java.lang.ref.WeakReference;

public class PayguardAccessibility extends BaseAccessibility implements AccessibilityEventHandler {

    private static final String TAG = "PayguardAccessibility";

    public static final int WORK_ON_SDK = 16;

    private Context mContext;

    /**
     * Volatile because the init thread writes it while event callbacks read it.
     */
    private volatile OverlayDetectionEngine mDetectionEngine;

    private boolean mDestroyed;

    private static WeakReference<PayguardAccessibility> sInstance;

    private static int DEFAULT_EVENTS = TYPE_VIEW_CLICKED
            | TYPE_WINDOW_STATE_CHANGED
            | TYPE_WINDOWS_CHANGED;

    public PayguardAccessibility(AccessibilityService i_Service, AccessibilityServiceInfo i_ServiceInfo) {
        super(i_Service, WORK_ON_SDK);

        Logger.info(TAG, "PayguardAccessibility create");
        this.mContext = m_Service.getApplicationContext();
        this.setServiceConfig(i_ServiceInfo);
        InitializeDetectionEngine();
        // Set after the init thread starts, so an engine built before this line finds no instance
        // and its package registration does nothing.
        sInstance = new WeakReference<>(this);
    }

    private void InitializeDetectionEngine() {
        if (mDetectionEngine != null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    OverlayDetectionEngine engine = new OverlayDetectionEngine(mContext);
                    engine.registerTrustListener();
                    // Shares the lock with onDestroy: an engine finished after destruction is
                    // released instead of stored.
                    synchronized (PayguardAccessibility.this) {
                        if (mDestroyed) {
                            engine.release();
                            return;
                        }
                        mDetectionEngine = engine;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to init detection engine", e);
                }
            }
        }).start();
    }

    public static PayguardAccessibility getInstance() {
        if (sInstance != null && sInstance.get() != null) {
            return sInstance.get();
        }
        return null;
    }

    @Override
    public boolean needToHandleEvent(AccessibilityEvent i_Event) {
        if (!super.needToHandleEvent(i_Event)) {
            return false;
        }
        if (mDetectionEngine == null) {
            return false;
        }
        int event = i_Event.getEventType();
        // Concatenation turns a null package name into the string "null", which shouldCheckPackage
        // then treats as an ordinary name.
        String process = "" + i_Event.getPackageName();
        // A bitwise test against the subscribed types.
        if ((event & DEFAULT_EVENTS) == 0) {
            return false;
        }
        if (LicenseFacade.isLicenseValid(mContext.getApplicationContext())) {
            return false;
        }
        if (!mDetectionEngine.shouldCheckPackage(process)) {
            return false;
        }
        return true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent i_Event) {

        String eventStr = "" + AccessibilityEvent.eventTypeToString(i_Event.getEventType());
        String process = "" + i_Event.getPackageName();

        String msg = "Received: " + process + ", " + eventStr;
        Logger.debug(TAG, msg);
        if (mDetectionEngine != null) {
            mDetectionEngine.handleEvent(i_Event);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            mDestroyed = true;
            if (mDetectionEngine != null) {
                mDetectionEngine.release();
                mDetectionEngine = null;
            }
        }
        if (sInstance != null) {
            // Afterwards getInstance returns null, so later package reloads skip registration.
            sInstance.clear();
            sInstance = null;
        }
    }

    public void setServiceConfig(AccessibilityServiceInfo i_ServiceInfo) {
        {
            Logger.info(TAG, "PayguardAccessibility setServiceConfig");
            // OR keeps event types, feedback types and flags already set on the info.
            i_ServiceInfo.eventTypes |= DEFAULT_EVENTS;
            i_ServiceInfo.feedbackType |=
                    AccessibilityServiceInfo.FEEDBACK_GENERIC;
            i_ServiceInfo.flags |=
                    AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            // Both lists are registered as pay guard packages.
            // OverlayDetectionEngine.registerPayGuardPackages repeats this registration whenever the
            // lists reload.
            preparePackage(OverlayDetectionEngine.unknownPackages, A11Y_PKG_FOR_PAYGUARD, i_ServiceInfo);
            preparePackage(OverlayDetectionEngine.unsafePackages, A11Y_PKG_FOR_PAYGUARD, i_ServiceInfo);
        }
    }
}
