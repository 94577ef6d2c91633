package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Finds where the device is: a fresh GPS fix, else a network fix once the GPS time is over, else
 * the last known location when the whole time is over. The callback runs once, on the main thread;
 * its location is null when none is known.
 */
public class LocationFinder {
    private static final String TAG = LogTagUtil.getTag(LocationFinder.class);

    public static final int METHOD_NONE = 0;
    public static final int METHOD_GPS = 1;
    public static final int METHOD_NETWORK = 2;
    public static final int METHOD_LAST_KNOWN = 3;

    public interface LocationCallback {
        void onLocationResult(Location location, boolean providerDisabled, int method, long lastLocationTs);
    }

    private long gpsTimeout = 30 * 1000;
    private long totalTimeout = 60 * 1000;
    private Context context;
    private LocationCallback callback;
    private LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location networkFix;
    private long startTime;
    private boolean done;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                finish(location, false, METHOD_GPS);
            } else if (System.currentTimeMillis() - startTime >= gpsTimeout) {
                finish(location, false, METHOD_NETWORK);
            } else {
                networkFix = location;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** @param gpsTimeoutMillis time a GPS fix is waited for before a network fix is taken
     *  @param totalTimeoutMillis time after which the last known location is taken */
    public LocationFinder setTimeouts(long gpsTimeoutMillis, long totalTimeoutMillis) {
        gpsTimeout = gpsTimeoutMillis;
        totalTimeout = totalTimeoutMillis;
        return this;
    }

    public LocationFinder setContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public LocationFinder setCallback(LocationCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                locate();
            }
        });
    }

    private void locate() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startTime = System.currentTimeMillis();
        boolean requested = false;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                    requested = true;
                }
            } catch (RuntimeException e) {
                Logger.warn(TAG, "no updates from " + provider + ": " + e);
            }
        }
        if (!requested) {
            finish(lastKnownLocation(), true, METHOD_LAST_KNOWN);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkFix != null) {
                    finish(networkFix, false, METHOD_NETWORK);
                }
            }
        }, gpsTimeout);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(networkFix != null ? networkFix : lastKnownLocation(), false, METHOD_LAST_KNOWN);
            }
        }, totalTimeout);
    }

    private Location lastKnownLocation() {
        Location best = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (RuntimeException e) {
                Logger.warn(TAG, "no last location from " + provider + ": " + e);
            }
        }
        return best;
    }

    private void finish(Location location, boolean providerDisabled, int method) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacksAndMessages(null);
        try {
            locationManager.removeUpdates(listener);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "removeUpdates: " + e);
        }
        Location last = lastKnownLocation();
        if (location == null) {
            method = METHOD_NONE;
        }
        Logger.info(TAG, "location found by method " + method);
        if (callback != null) {
            callback.onLocationResult(location, providerDisabled, method, last != null ? last.getTime() : 0);
        }
    }
}
