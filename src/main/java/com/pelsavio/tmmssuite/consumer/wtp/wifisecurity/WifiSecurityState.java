/*
 * Keeps process-wide Wi-Fi safety state in two static atomic flags. It combines them with the
 * encrypt and mitm preferences and VPN status into the integer codes and booleans that callers
 * read. WifiCheckService writes the flags during a check, while checkWifiSafety can only lower
 * safeNetwork and never raise it.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.NetworkChecker;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.wtp.cache.UrlPendingRegistry;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.concurrent.atomic.AtomicBoolean;

public class WifiSecurityState {
    /**
     * Starts false. While it is true, isTrustedWifi returns false if the Wi-Fi checker setting is
     * on.
     */
    private static AtomicBoolean checkInProgress = new AtomicBoolean(false);
    /**
     * Starts true, so a network counts as safe until a check sets it false.
     */
    private static AtomicBoolean safeNetwork = new AtomicBoolean(true);

    /**
     * Runs on its own thread and returns at once. The network is marked unsafe only when it is
     * captive, Wi-Fi is unavailable or unvalidated, or neither google nor bing answers; bing is
     * tried only after google fails.
     */
    public static void checkWifiSafety(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean available = true;
                if (NetworkUtils.isCaptivePortal()
                        || !NetworkUtils.isWifiAvailable(context)
                        || !NetworkUtils.isWifiValidated(context)) {
                    available = false;
                }
                if (available) {
                    available = NetworkUtils.isHostReachable("www.google.com");
                    if (!available) {
                        available = NetworkUtils.isHostReachable("www.bing.com");
                    }
                }
                if (!available) {
                    WifiSecurityState.setSafeNetwork(false);
                }
            }
        }).start();
    }

    public static void setCheckInProgress(boolean progress) {
        checkInProgress.set(progress);
    }

    public static boolean isCheckInProgress() {
        return checkInProgress.get();
    }

    /**
     * Checks run in order and the first match wins: not connected gives 4, a BSSID in
     * UrlPendingRegistry gives 0, an unsafe network gives 3, unencrypted without VPN gives 2, and
     * the mitm flag without VPN gives 1.
     */
    public static int getWifiCheckResult(Context context) {
        NetworkChecker networkChecker = new NetworkChecker(context);
        if (!networkChecker.isConnected()) {
            return 4;
        }

        String bssid = NetworkUtils.getConnectedWifiBssid(context);
        String ssid = NetworkUtils.getConnectedWifiSsid(context);
        Logger.i("WifiCheckResult", "SSID:" + ssid + ";BSSID:" + bssid);

        if (UrlPendingRegistry.contains(bssid)) {
            return 0;
        } else if (!isSafeNetwork()) {
            return 3;
        } else if (!isEncryptedFlag() && !(VpnUtil.isVpnConnected(context))) {
            return 2;
        } else if (isSslStripFlag() && !(VpnUtil.isVpnConnected(context))) {
            return 1;
        } else if (isEncryptedFlag() && !isSslStripFlag() || !(VpnUtil.isVpnConnected(context))) {
            return 0;
        } else {
            return 5;
        }
    }

    public static void setSafeNetwork(boolean safe) {
        safeNetwork.set(safe);
    }

    public static boolean isSafeNetwork() {
        return safeNetwork.get();
    }

    /**
     * A VPN or no connection gives 0. Otherwise mitm and unencrypted together give 2, either one
     * alone gives 1, and neither gives 0.
     */
    public static int getWifiStatus(Context context) {
        int status = 0;
        if (VpnUtil.isVpnConnected(context)) {
            status = 0;
        } else {
            NetworkChecker networkChecker = new NetworkChecker(context);
            if (networkChecker.isConnected()) {
                if (isSslStripFlag() && !isEncryptedFlag()) {
                    status = 2;
                } else if (isSslStripFlag()) {
                    status = 1;
                } else if (!isEncryptedFlag()) {
                    status = 1;
                }
            }
        }
        return status;
    }

    public static boolean isEncryptedFlag() {
        return AppPrefs.getWifiCheckEncrypt();
    }

    /**
     * Reads the shared mitm preference, which WifiCheckService sets on DNS, karma and ARP findings
     * and clears in resetState.
     */
    public static boolean isSslStripFlag() {
        return AppPrefs.getWifiCheckMitm();
    }

    /**
     * When the Wi-Fi checker setting is on, trust depends only on no check running. Otherwise a
     * connected network is trusted only if its SSID is non-empty and equals the name stored by the
     * last check; with no connection the result is true.
     */
    public static boolean isTrustedWifi(Context context) {
        boolean checkEnabled = WtpSettings.getInstance().get(WtpSettings.wifiCheckerStatus);
        if (checkEnabled) {
            return !WifiSecurityState.isCheckInProgress();
        }
        NetworkChecker networkChecker = new NetworkChecker(context);
        if (networkChecker.isConnected()) {
            String ssid = NetworkUtils.getConnectedWifiSsid(context);
            String lastWifiSsid = AppPrefs.getWifiCheckCurrentName();
            if (TextUtils.isEmpty(ssid) || !ssid.equals(lastWifiSsid)) {
                return false;
            }
        }
        return true;
    }
}
