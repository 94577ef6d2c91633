/*
 * Reads the current IMSI after waiting for the SIM to become ready, and compares two IMSIs by
 * their last ten characters.
 */
package com.pelsavio.tmmssuite.simcheck;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;

class SimUtils {

    /**
     * Phase one polls the SIM state up to 90 times, 2 seconds apart, while it is unknown,
     * network-locked or waiting for a PIN or PUK, then moves on regardless. Phase two makes up to
     * 5 attempts, 2 seconds apart, and returns the first non-empty subscriber ID. It returns null
     * if permission is missing or the ID stays empty. It blocks, so callers run it off the main
     * thread.
     */
    static String getSubscriberIdWithRetry() {
        Context context = AppContextProvider.getContext(AppContextHolder.CONTEXT_KEY);
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // wait for sim card ready, up to 90 tries 2s apart
        for (int i = 0; i < 90; i++) {
            int state = tm.getSimState();
            Logger.warn("Sim watch triggered. Sim state: " + state);

            if (state == TelephonyManager.SIM_STATE_UNKNOWN
                    || state == TelephonyManager.SIM_STATE_NETWORK_LOCKED
                    || state == TelephonyManager.SIM_STATE_PIN_REQUIRED
                    || state == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
                try {
                    // Interruption is only printed, and polling continues.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.verbose("SIM card is ready.");
                break;
            }
        }

        // try to get IMSI, up to 5 times
        for (int retry = 0; retry < 5; retry++) {

            // Permission is checked on each attempt, so a grant made during the wait is picked up.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                String newStr = tm.getSubscriberId();
                if (!TextUtils.isEmpty(newStr)) {
                    return newStr;
                }
            }

            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Null on either side gives false. Strings longer than 10 characters are cut to their last 10,
     * so "310260123456789" and "999990123456789" both become "0123456789" and compare equal;
     * shorter strings compare whole.
     */
    static boolean isSameImsi(String oldImsi, String newImsi) {
        if (oldImsi == null || newImsi == null) {
            return false;
        }

        String oldC = oldImsi;
        String newC = newImsi;

        if (oldC.length() > 10) {
            oldC = oldC.substring(oldC.length() - 10);
        }

        if (newC.length() > 10) {
            newC = newC.substring(newC.length() - 10);
        }

        return oldC.equals(newC);
    }
}
