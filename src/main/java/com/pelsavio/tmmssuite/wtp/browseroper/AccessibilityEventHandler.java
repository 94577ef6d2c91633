package com.pelsavio.tmmssuite.wtp.browseroper;

import android.view.accessibility.AccessibilityEvent;

/**
 * One handler of the events WTPService receives.
 */
public interface AccessibilityEventHandler {
    boolean needToHandleEvent(AccessibilityEvent event);

    void onAccessibilityEvent(AccessibilityEvent event);

    void onDestroy();
}
