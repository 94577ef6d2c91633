package com.pelsavio.tmmssuite.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/** State of the device's active network. */
public class NetworkChecker {
    private final ConnectivityManager cm;

    public NetworkChecker(Context context) {
        cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The active network offers internet access. */
    public boolean hasInternetAccess() {
        return hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The system has checked that the active network really reaches the internet. */
    public boolean isValidated() {
        return hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private boolean hasCapability(int capability) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return isConnected();
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(capability);
    }
}
