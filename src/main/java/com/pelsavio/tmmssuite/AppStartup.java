package com.pelsavio.tmmssuite;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.antitheft.simlock.SimLockEvents;

/** Start-up work run at the end of the application's onCreate: the device state checks. */
public class AppStartup {
    public static void start(Context context) {
        SimLockEvents.registerStateListeners();
    }
}
