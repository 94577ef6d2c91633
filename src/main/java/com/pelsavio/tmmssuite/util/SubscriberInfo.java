/*
 * Reads the SIM subscriber id through TelephonyManager and saves it in AppPrefs. getInstance
 * lazily creates the singleton and keeps the first Context and TelephonyManager it receives,
 * ignoring later contexts.
 */
package com.pelsavio.tmmssuite.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.prefs.AppPrefs;

public class SubscriberInfo {

    private static SubscriberInfo sInfo;
    private static Context mAppContext;
    private static TelephonyManager mTelMgr;
    private SubscriberInfo(){

    }

    public static synchronized SubscriberInfo getInstance(Context ctx) {
        if (sInfo == null) {
            sInfo = new SubscriberInfo();
        }

        if(null == mAppContext) {
            mAppContext = ctx;
        }

        if (null == mTelMgr) {
            mTelMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }

        return sInfo;
    }

    public static void saveSubscriberId(Context ctx, boolean storeFlag, String imsi) {
        AppPrefs.init(ctx);
        // With storeFlag true, the passed imsi is ignored and replaced by the value read from the
        // phone, which may be null.
        if (storeFlag) {
            imsi = getSubscriberId(ctx);
        }

        AppPrefs.setSimImsi(imsi);
    }

    public static String getSubscriberId(Context ctx) {
        String imsi = null;
        SubscriberInfo.getInstance(ctx);

        // Returns null without READ_PHONE_STATE permission, and an empty id also becomes null, so
        // callers see null for any missing value.
        if (mTelMgr != null && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            imsi = mTelMgr.getSubscriberId();
            if ("".equals(imsi)) {
                imsi = null;
            }
        }

        return imsi;
    }
}
