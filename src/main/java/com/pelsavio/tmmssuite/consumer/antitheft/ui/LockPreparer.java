package com.pelsavio.tmmssuite.consumer.antitheft.ui;

/**
 * Clears what a previous lock left behind, so a new LockPhoneThread shows the lock.
 */
public class LockPreparer {
    public static void prepare() {
        LockPhoneThread.stopped = false;
        LockPhoneThread.hideUi = false;
    }
}
