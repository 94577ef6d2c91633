/*
 * Forwards billing setup outcomes as fixed message codes to one optional Handler. Each send reads
 * the field once into a local, so a concurrent clearHandler cannot leave it calling a null
 * Handler. When no handler is set, messages are dropped.
 */
package com.pelsavio.tmmssuite.consumer.license.billing;

import android.os.Handler;

public class BillingMessenger {

    private static Handler handler;

    /**
     * Replaces any earlier handler; only the latest one receives messages.
     */
    public static synchronized void setHandler(Handler billingHandler) {
        handler = billingHandler;
    }

    public static synchronized void clearHandler() {
        handler = null;
    }

    public static void sendDisposed() {
        Handler current = handler;
        if (current != null) {
            current.obtainMessage(10222).sendToTarget();
        }
    }

    public static void sendSetupFailed() {
        Handler current = handler;
        if (current != null) {
            current.obtainMessage(10333).sendToTarget();
        }
    }

    public static void sendBillingUnavailable() {
        Handler current = handler;
        if (current != null) {
            current.obtainMessage(10111).sendToTarget();
        }
    }

    public static void sendSetupSuccess() {
        Handler current = handler;
        if (current != null) {
            current.obtainMessage(10000).sendToTarget();
        }
    }
}
