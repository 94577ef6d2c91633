/*
 * Helpers for the Wi-Fi security checks that read the current Wi-Fi state from the Android system
 * services, probe the network over sockets and HTTP, and judge whether the joined network is
 * encrypted. The encryption check runs in stages. It first asks whether Wi-Fi is available. If
 * location permission is held, it then matches the joined BSSID against scan results, and
 * otherwise it falls back to saved network configurations. The reporting method gathers SSID,
 * BSSID, signal and security data, then logs them together with a location fix from an
 * asynchronous callback. Every method is static, and none keeps state between calls.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.antitheft.ui.LocationFinder;
import com.pelsavio.tmmssuite.core.util.NetworkChecker;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.license.LicenseFacade;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

/**
 * Holds only static helpers; every Android-dependent call takes the caller's Context.
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Returns the nanoseconds spent on a TCP connect to host:port, or Long.MAX_VALUE when the
     * connect fails, times out after 2000 ms, or the close fails. Callers treat Long.MAX_VALUE as
     * unreachable rather than as a measured time.
     */
    public static long measureLatency(String host, int port) {
        Socket socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);

        final long start = System.nanoTime();

        try {
            socket.connect(socketAddress, 2000);
        } catch (SocketTimeoutException e) {
            return Long.MAX_VALUE;
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }

        // The stop time is read before close, so only the connect is timed.
        final long stop = System.nanoTime();

        try {
            socket.close();
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }

        return stop - start;
    }

    // extract ipv4 address from int value
    public static final String ipv4FromInt(int ipv4Int) {
        String ipv4String = "";
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipv4String += String.valueOf((ipv4Int >> 0) & 0xff);
            ipv4String += ".";
            ipv4String += String.valueOf((ipv4Int >> 8) & 0xff);
            ipv4String += ".";
            ipv4String += String.valueOf((ipv4Int >> 16) & 0xff);
            ipv4String += ".";
            ipv4String += String.valueOf((ipv4Int >> 24) & 0xff);
        } else {
            ipv4String += String.valueOf((ipv4Int >> 24) & 0xff);
            ipv4String += ".";
            ipv4String += String.valueOf((ipv4Int >> 16) & 0xff);
            ipv4String += ".";
            ipv4String += String.valueOf((ipv4Int >> 8) & 0xff);
            ipv4String += ".";
            ipv4String += String.valueOf((ipv4Int >> 0) & 0xff);
        }
        return ipv4String;
    }

    /**
     * Returns the SSID of the joined network, or null when Wi-Fi is off or any call throws. With
     * isRemoveQuotation, every double quote is removed, so a quoted SSID is returned bare.
     */
    public static String getConnectedWifiName(Context context , boolean isRemoveQuotation){
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!manager.isWifiEnabled()){
                return null;
            } else {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if(isRemoveQuotation) {
                    return wifiInfo.getSSID().replaceAll("\"", "");
                }else{
                    return wifiInfo.getSSID();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception in getConnectedWifiName:" + e);
        }

        return null;
    }

    /**
     * Collects the joined network's details right away, then starts a location lookup and logs one
     * analytics event from its callback. It returns before that event is sent. Nothing is reported
     * when Wi-Fi is off or there is no connection info.
     */
    public static void reportWifiConnection(final Context context , final boolean captivePortal , final boolean wifiStatus ,
                                            final String mitmType , final String certIssuer){
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!manager.isWifiEnabled()){
            return;
        }
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo == null)
            return;

        final String ssid = wifiInfo.getSSID();
        final String bssid = wifiInfo.getBSSID();
        final String deviceId = LicenseFacade.getDeviceId(context);
        final int rssi = wifiInfo.getRssi();
        WifiManager.calculateSignalLevel(rssi, 5);
        // Read before the location lookup starts, so the event describes the network as it was
        // when the call was made.
        final String securityInfo = getCurrentWifiCapabilities(context);

        new LocationFinder()
                .setTimeouts(5 * DateUtils.SECOND_IN_MILLIS, 10 * DateUtils.SECOND_IN_MILLIS)
                .setContext(context)
                .setCallback(new LocationFinder.LocationCallback() {
                    @Override
                    public void onLocationResult(Location location, boolean providerDisabled, int method, long lastLocationTs) {
                        // A null location gives an empty address. Otherwise time is in seconds and
                        // accuracy is divided by 1000.
                        String address = location == null ? "" : "Latitude:"+location.getLatitude() + " " + "Longitude:"+location.getLongitude() + " " +
                                "Time:"+location.getTime()/1000 + " " + "Accuracy:"+location.getAccuracy()/1000;
                        // The gateway IP is read inside the callback, so it reflects the network
                        // at the moment the callback runs.
                        FirebaseEventTracker.getInstance(context).logWifiCheckerResult(ssid , bssid ,  deviceId , getGatewayIp(context) , rssi , AppPrefs.getWifiConnectionNum() , wifiStatus , captivePortal,
                                securityInfo, address, mitmType, certIssuer);
                    }
                }).start();
    }

    /**
     * Treats a saved network as secure when any key-management bit other than index 0
     * (KeyMgmt.NONE) is set. For example, a WPA_PSK configuration returns true, and an open one
     * returns false.
     */
    private static boolean isSecureConfiguration(WifiConfiguration config) {
        for (int i = 1; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
            if (config.allowedKeyManagement.get(i)) {
                Log.i(TAG, "Wifi: " + config.SSID + ", KeyMgmt: " + WifiConfiguration.KeyMgmt.strings[i]);
                return true;
            }
        }
        Log.i(TAG, "Wifi: " + config.SSID + ", KeyMgmt: NONE");
        return false;
    }

    /**
     * Requests a probe that answers with an empty 204 on an open connection. Any other status
     * counts as a captive portal, and any exception counts as no portal.
     */
    public static boolean isCaptivePortal() {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        boolean result = false;

        try {
            URL url = new URL(probeUrl("http://connectivitycheck.gstatic.com/generate_204"));
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a portal's redirect shows up as its own 3xx status
            // instead of the page it leads to.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(1000 * 10);
            urlConnection.setReadTimeout(1000 * 10);
            urlConnection.setUseCaches(false);

            in = urlConnection.getInputStream();

            int status = urlConnection.getResponseCode();
            Log.e(TAG, "isWifiSetPortal getResponseCode: "+status );
            result = status != 204;
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {}

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }


    /**
     * Use to check whether the network is available or not
     *
     * @param context context
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isNwkAvailable = false;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) { // connected to the internet
                isNwkAvailable = activeNetwork.isAvailable();
            }
        }

        return isNwkAvailable;
    }

    /**
     * The Wi-Fi checks reach their public hosts unless the setting "tmms.wifi.probe" (a base URL,
     * as "tmms.server" for ServiceConfig) points them at another server.
     */
    public static String probeUrl(String url) {
        String base = System.getProperty("tmms.wifi.probe");
        return base == null ? url : url.replaceFirst("^\\w+://[^/]+", base);
    }

    /**
     * Validate host can be reachable or not
     *
     * @param host host
     * @return true: can be connected, false: disconnected
     */
    public static final boolean isHostReachable(String host) {
        // After probeUrl rewrites the address, the port is taken from the resulting URI. A URI
        // without a port falls back to 80 for http and 443 for any other scheme.
        URI probe = URI.create(probeUrl("https://" + host + ":443"));
        final long latency = measureLatency(probe.getHost(), probe.getPort() != -1 ? probe.getPort()
                : ("http".equalsIgnoreCase(probe.getScheme()) ? 80 : 443));
        Log.d(TAG, "latency:" + latency);
        return latency < Long.MAX_VALUE;
    }


    /**
     * Walks every interface and every address, keeping the last non-loopback IPv4 address found.
     * It returns null when there is none or when listing the interfaces fails.
     */
    public static String getLocalIpAddress() {
        String ipAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        ipAddress = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "local ip = " + ipAddress);
        return ipAddress;
    }

    /**
     * Reports whether the Wi-Fi network type is available, not whether it is connected; a null
     * context gives false.
     */
    public static boolean isWifiAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi != null) {
                return mWifi.isAvailable();
            }
        }

        return false;
    }

    public static boolean hasInternetAccess(Context context) {
        NetworkChecker connectionChecker = new NetworkChecker(context);
        return connectionChecker.hasInternetAccess();
    }

    /**
     * Needs two things to return true: NetworkChecker must report internet access, and an HTTPS
     * request must then return exactly 200 within the 1500 ms connect timeout. Any other status,
     * or an IOException, gives false.
     */
    public static boolean probeInternetAccess(Context context) {
        if (hasInternetAccess(context)) {
            Log.i(TAG, "current wifi has internet access");
            // request a test url to confirm the connection really works
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) (new URL("https://probe.consumervpn.pelsavio.com").openConnection());
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500); // Set timeout as per needs
                urlc.connect();
                int code = urlc.getResponseCode();
                return code == 200;
            } catch (IOException e) {
                Log.e(TAG, "Couldn't check internet connection", e);
            } finally {
                if (urlc != null) {
                    try {
                        // For an error status, getInputStream throws here, and the catch just
                        // prints it before disconnecting.
                        urlc.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    urlc.disconnect();
                }
            }
        } else {
            Log.e(TAG, "Internet not available!");
        }
        return false;
    }

    public static boolean isWifiValidated(Context context) {
        // Below API 17 the network is never reported as validated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        NetworkChecker testCaptivePortalChecker = new NetworkChecker(context);
        return testCaptivePortalChecker.isValidated();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isCaptivePortalNetwork(Context context){
        if (context!=null){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            Log.i(TAG, "get current network capabilities:" + networkCapabilities);
            if (networkCapabilities != null
                    && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when Wi-Fi is unavailable, so callers only get false for a joined network
     * judged unencrypted.
     */
    public static boolean isCurrentWifiEncrypted(Context context) {
        boolean isWifiConnected = isWifiAvailable(context);
        if (!isWifiConnected) {
            Log.d(TAG, "Wifi is not connected");
            return true;
        }

        // Scan results need location permission, so without it the check falls back to saved
        // configurations.
        boolean isGranted = (ActivityCompat.checkSelfPermission(context , Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                ActivityCompat.checkSelfPermission(context , Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (isGranted) {
            return isCurrentWifiSecure(context);
        } else {
            Log.d(TAG, "no location permission");
            return isConfiguredWifiSecure(context);
        }
    }

    /**
     * Returns the capability string of the scan result whose BSSID matches the joined network. It
     * returns an empty string when there is no match, no connection info, or an exception.
     */
    public static String getCurrentWifiCapabilities(Context context){
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }

            List<ScanResult> scanResults = manager.getScanResults();
            for (ScanResult result : scanResults) {
                if (wifiInfo.getBSSID().equals(result.BSSID)) {
                    Log.i(TAG, "Current connect wifi, SSID:" + result.SSID + "  capability:" + result.capabilities);
                    return result.capabilities;
                }
            }

            Log.w(TAG, "not same bssid for connect wifi " + wifiInfo.getSSID());
        } catch (Exception e) {
            Log.e(TAG, "exception in isConnectedWifiSafe:" + e);
        }

        return "";
    }

    /**
     * Finds the scan result for the joined BSSID and judges it by its capability string. If there
     * is no match or a call throws, it falls back to the saved configuration.
     */
    private static boolean isCurrentWifiSecure(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo == null) {
                return true;
            }

            List<ScanResult> scanResults = manager.getScanResults();
            for (ScanResult result : scanResults) {
                if (wifiInfo.getBSSID().equals(result.BSSID)) {
                    Log.i(TAG, "Current connect wifi, SSID:" + result.SSID + "  capability:" + result.capabilities);

                    if (TextUtils.isEmpty(result.capabilities)) {
                        return false;
                    }
                    // WEP is checked first, so a string listing both WEP and WPA2 still counts as
                    // unencrypted.
                    if (result.capabilities.contains("WEP")) {
                        return false;
                    }

                    // For example, "[WPA2-PSK-CCMP][ESS]" is secure, while "[WPA-PSK-TKIP][ESS]"
                    // is not, since plain WPA is not accepted.
                    return result.capabilities.contains("WPA2")
                            || result.capabilities.contains("WPA3")
                            || result.capabilities.contains("EAP");
                }
            }
            Log.w(TAG, "not same bssid for connect wifi " + wifiInfo.getSSID());
        } catch (Exception e) {
            Log.e(TAG, "exception in isConnectedWifiSafe:" + e);
        }

        return isConfiguredWifiSecure(context);
    }

    /**
     * Picks the first saved network that is CURRENT, or ENABLED with an SSID equal to the joined
     * one, and judges its key management. It returns true when nothing matches, when the list is
     * null, or when any call throws.
     */
    private static boolean isConfiguredWifiSecure(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();

            // Quotes are kept, so the SSID compares in the same quoted form that
            // WifiConfiguration.SSID uses.
            String connectedSsid = getConnectedWifiName(context, false);
            if (configuredNetworks != null) {
                for (WifiConfiguration item : configuredNetworks) {
                    if (item.status == WifiConfiguration.Status.CURRENT
                        || (item.status == WifiConfiguration.Status.ENABLED
                            && connectedSsid != null && item.SSID != null && connectedSsid.equals(item.SSID))) {
                        return isSecureConfiguration(item);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception in isConnectedWifiSafe:" + e);
            return true;
        }
        return true;
    }

    public static String getConnectedWifiSsid(Context context) {
        return getConnectedWifiName(context, true);
    }

    /**
     * Returns null when Wi-Fi is off or the lookup throws.
     */
    public static String getConnectedWifiBssid(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!manager.isWifiEnabled()){
                return null;
            } else {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                return wifiInfo.getBSSID();
            }
        } catch (Exception e) {
            Log.e(TAG, "exception in getConnectedWifiBSSID:" + e);
        }

        return null;
    }


    /**
     * Returns the DHCP gateway as dotted IPv4, or null when there is no DhcpInfo. The DNS servers
     * are only logged.
     */
    public static String getGatewayIp(Context context) {
        String gatewayIp = null;
        DhcpInfo dhcpInfo = getDhcpInfo(context);
        if (dhcpInfo != null) {
            gatewayIp = ipv4FromInt(dhcpInfo.gateway);
        }
        Log.d(TAG, "gate way ip = " + gatewayIp + ";dns1 = " + (dhcpInfo != null ? ipv4FromInt(dhcpInfo.dns1) : null)
                + ";dns2 = " + (dhcpInfo != null ? ipv4FromInt(dhcpInfo.dns2) : null));
        return gatewayIp;
    }

    public static DhcpInfo getDhcpInfo(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            return mWifiManager.getDhcpInfo();
        }
        return null;
    }
}
