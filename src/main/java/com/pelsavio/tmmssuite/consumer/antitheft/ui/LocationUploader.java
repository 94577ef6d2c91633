package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Sends where the device is to the server (UpdateLocation): the event that asked for it (ED000 a
 * locate command, ED003 SIM removed, ED004 new SIM, ED006-ED008 low battery, ED001 restart) goes as
 * the description and a command's transaction id as the display name. With no location known, the
 * report says why after the event code ("1": no location).
 */
public class LocationUploader {
    private static final String TAG = LogTagUtil.getTag(LocationUploader.class);
    private static final long GPS_TIMEOUT = 30 * 1000;
    private static final long TOTAL_TIMEOUT = 60 * 1000;

    public static void handleUploadIntent(Intent intent, Context context) {
        upload(context, intent.getStringExtra("KEY_MID"), intent.getStringExtra("TriggerEvent"));
    }

    public static void uploadLocation(Context context, String eventCode) {
        upload(context, null, eventCode);
    }

    public static void uploadEmptyLocation(NetworkJobManager jobManager, String mid, String reason, String eventCode,
            boolean isShowErrorMsg) {
        Logger.info(TAG, "upload empty location, event " + eventCode + ", reason " + reason);
        jobManager.startUpdateLocation(isShowErrorMsg, mid, eventCode + ":" + reason, "", "", "", "", "", "");
    }

    private static void upload(Context context, final String mid, final String eventCode) {
        final NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
        new LocationFinder().setTimeouts(GPS_TIMEOUT, TOTAL_TIMEOUT).setContext(context)
                .setCallback(new LocationFinder.LocationCallback() {
                    @Override
                    public void onLocationResult(Location location, boolean providerDisabled, int method,
                            long lastLocationTs) {
                        if (location == null) {
                            uploadEmptyLocation(jobManager, mid, "1", eventCode, false);
                            return;
                        }
                        Logger.info(TAG, "upload location, event " + eventCode + ", method " + method);
                        jobManager.startUpdateLocation(false, mid, eventCode, String.valueOf(location.getLongitude()),
                                String.valueOf(location.getLatitude()), "", "", "", "");
                    }
                }).start();
    }
}
