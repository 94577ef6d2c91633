package com.pelsavio.mpa.datacollect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.feedback.DefaultFeedbackManager;
import com.pelsavio.mpa.proto.WifiProtos;
import com.pelsavio.mpa.util.CryptoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When connect to WIFI:
 * 1. connect time in ms;
 * 2. Computed hash of the WIFI mac address;
 * When disconnect:
 * 1. disconnect time in ms;
 * Cache json data: mac addresses and connection records.
 * key: hashed mac address. value: list of times (connection time and disconnect time) in ms.
 */
public class WifiMacAddressCollector {

    static final String TAG = LogUtil.makeTag("CollectWifiMacAddressTask");
    Context context;
    CollectorPrefs cache;
    public static WifiMacAddressCollector instance;

    private WifiMacAddressCollector(Context context) {
        this.context = context;
        this.cache = new CollectorPrefs(context);
    }

    /**
     * Only the application context is kept, so the shared instance never holds on to an Activity.
     */
    public static WifiMacAddressCollector getInstance(Context context) {
        if (instance == null) {
            instance = new WifiMacAddressCollector(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Dashes become colons and letters are upper-cased before hashing, so "aa-bb-cc-dd-ee-ff" and
     * "AA:BB:CC:DD:EE:FF" give the same hash. Null input yields null.
     */
    private String hashMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        macAddress = macAddress.replace("-", ":").toUpperCase(Locale.getDefault());
        if (LogUtil.LogConfig.debugEnabled) {
            Log.d(TAG, "mac address before hash:" + macAddress);
        }
        String macAddressHash = CryptoUtil.sha1Hex(macAddress);
        if (macAddressHash != null) {
            macAddressHash = macAddressHash.toLowerCase(Locale.getDefault());
        }
        return macAddressHash;
    }

    // Keeps only the first six hex digits of the address, upper-cased.
    private String normalizeMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        macAddress = macAddress.toUpperCase(Locale.getDefault());
        String normalized = "";
        int count = 0;
        for (int i = 0; i < macAddress.length(); i++) {
            char c = macAddress.charAt(i);
            if ((c >= 'A' && c <= 'F') || (c >= '0' && c <= '9')) {
                normalized += c;
                count++;
                // Stops once six hex digits are collected; "aa:bb:cc:dd:ee:ff" gives "AABBCC". An
                // input with fewer hex digits returns all it has.
                if (count > 5) {
                    return normalized;
                }
            }
        }
        return normalized;
    }

    /**
     * Ends the open connection but keeps the stored records. clearCache also drops the records.
     */
    private void resetCache() {
        cache.setConnectedWifiHash(null);
        cache.setConnectTime(0);
    }

    private void clearCache() {
        cache.setWifiMacCache(null);
        resetCache();
    }

    public void onNetworkChanged() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Any connected network counts as connected for feedback. A non-Wi-Fi network or no
        // network closes the open Wi-Fi record.
        if (networkInfo != null && networkInfo.isConnected()) {
            DefaultFeedbackManager dfm = DefaultFeedbackManager.getOrCreate(context);
            dfm.onNetworkResumed();
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (LogUtil.LogConfig.debugEnabled) {
                    Log.d(TAG, ("WI-FI connected."));
                }
                addConnectedWifi();
            } else {
                if (LogUtil.LogConfig.debugEnabled) {
                    Log.d(TAG, ("Mobile Network connected."));
                }
                setDisconnectTime();
            }
        } else {
            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, ("No network."));
            }
            setDisconnectTime();
        }
    }

    public void addConnectedWifi() {
        if (LogUtil.LogConfig.debugEnabled) {
            Log.d(TAG, "add Connected WIFI mac address");
        }
        final WifiManager wm = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo == null) {
            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, "WifiInfo is null");
            }
            return;
        }

        // set local mac address.
        String localMacAddress = wifiInfo.getMacAddress();
        String localMacAddressHash = hashMacAddress(localMacAddress);
        if (LogUtil.LogConfig.debugEnabled) {
            Log.d(TAG, "localMacAddress:" + localMacAddress +
                    ", hash:" + localMacAddressHash);
        }
        // The local address hash and prefix are stored before the BSSID checks, so they are saved
        // even when no BSSID is available.
        if (localMacAddressHash != null) {
            cache.setLocalMacHash(localMacAddressHash);
        }

        String realMacAddress = normalizeMacAddress(localMacAddress);
        if (realMacAddress != null) {
            cache.setLocalMacAddress(realMacAddress);
        }

        String wifiMacAddress = wifiInfo.getBSSID();
        String wifiMacAddressHash = hashMacAddress(wifiMacAddress);
        if (wifiMacAddress == null) {
            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, "BSSID is null");
            }
            return;
        }
        if (wifiMacAddressHash == null) {
            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, "wifiMacAddressHash is null");
            }
            return;
        }
        if (LogUtil.LogConfig.debugEnabled) {
            Log.d(TAG, "connected wifi mac address:" + wifiMacAddress +
                    ", hash:" + wifiMacAddressHash +
                    ", ssid:" + wifiInfo.getSSID());
        }
        // The same hash as the open connection means a repeated broadcast for the same access
        // point. Returning here keeps one record per connection.
        if (wifiMacAddressHash.equals(cache.getConnectedWifiHash())) {
            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, "Duplicate wifi broadcast, ignore");
            }
            return;
        }

        try {
            String jsonData = cache.getWifiMacCache();
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonData)) {
                jsonObject = new JSONObject();
            } else {
                // An unparsable cache is replaced with an empty object, so earlier records are
                // lost once this one is saved.
                try {
                    jsonObject = new JSONObject(jsonData);
                } catch (JSONException e) {
                    if (LogUtil.LogConfig.errorEnabled) {
                        Log.e(TAG, "Failed to parse json", e);
                    }
                    jsonObject = new JSONObject();
                }
            }

            // The cache has the shape {hash: [{"connect_time": ms, "disconnect_time": ms}, ...]},
            // with disconnect_time added later by setDisconnectTime.
            JSONArray jsonArray = jsonObject.optJSONArray(wifiMacAddressHash);
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                jsonObject.put(wifiMacAddressHash, jsonArray);
            }

            JSONObject recordObj = new JSONObject();
            long connectedTime = System.currentTimeMillis();
            recordObj.put("connect_time", connectedTime);
            jsonArray.put(recordObj);

            // update cache
            cache.setConnectTime(connectedTime);
            // The connect time doubles as the record's identifier. setDisconnectTime finds the
            // record by an exact match on connect_time.
            cache.setConnectedWifiHash(wifiMacAddressHash);
            cache.setWifiMacCache(jsonObject.toString());

            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, "added Connected WIFI mac address hash(" + wifiMacAddressHash +
                        ", " + connectedTime + ")");
                Log.d(TAG, "Cache:" + jsonObject.toString());
            }
        } catch (JSONException e) {
            if (LogUtil.LogConfig.errorEnabled) {
                Log.e(TAG, "Failed to parse json", e);
            }
            // After a failure no connection is open, so the next disconnect event changes nothing.
            cache.setConnectedWifiHash(null);
            cache.setConnectTime(0);
        }
    }

    public void setDisconnectTime() {
        if (LogUtil.LogConfig.debugEnabled) {
            Log.d(TAG, "setDisconnectTime");
        }
        String macAddressHash = cache.getConnectedWifiHash();
        long connectTime = cache.getConnectTime();
        // A disconnect without a recorded Wi-Fi connection, for example a repeated event or a
        // mobile-to-none change, is ignored.
        if (TextUtils.isEmpty(macAddressHash) || connectTime <= 0) {
            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, "no wifi or connect time info");
            }
            return;
        }
        // The open connection is cleared before the records are touched. It stays closed even if
        // the record is missing or the cache cannot be parsed, and later disconnect events return
        // early.
        resetCache();

        try {
            String jsonCache = cache.getWifiMacCache();
            if (TextUtils.isEmpty(jsonCache)) {
                if (LogUtil.LogConfig.debugEnabled) {
                    Log.d(TAG, "no wifi mac address cache");
                }
                return;
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonCache);
            } catch (JSONException e) {
                if (LogUtil.LogConfig.errorEnabled) {
                    Log.e(TAG, "Failed to parse json", e);
                }
                return;
            }

            JSONArray jsonArray = jsonObject.optJSONArray(macAddressHash);
            if (jsonArray == null) {
                if (LogUtil.LogConfig.errorEnabled) {
                    Log.d(TAG, "No connect info of mac address hash:" + macAddressHash);
                }
                return;
            }

            for (int idx = 0; idx < jsonArray.length(); idx++) {
                JSONObject recordObj = jsonArray.getJSONObject(idx);
                long connectedTime = recordObj.optLong("connect_time");
                // Only the first record whose connect time matches gets a disconnect time.
                if (connectedTime == connectTime) {
                    recordObj.put("disconnect_time", System.currentTimeMillis());
                    cache.setWifiMacCache(jsonObject.toString());
                    if (LogUtil.LogConfig.debugEnabled) {
                        Log.d(TAG, "Set disconnect time " + connectTime + " for " + macAddressHash);
                        Log.d(TAG, "Cache:" + jsonObject.toString());
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            if (LogUtil.LogConfig.errorEnabled) {
                Log.e(TAG, "Failed to parse json", e);
            }
        }
    }

    /**
     * Clears the connected wifi hash and connect time.
     */
    public void reset() {
        resetCache();
    }

    public String getLastWifiMac() {
        return cache.getLastWifiMac();
    }

    public String getLastWifiBssid() {
        return cache.getLastWifiBssid();
    }

    public List<WifiProtos.WifiMacAddress> getWifiMacList() {
        if (LogUtil.LogConfig.debugEnabled) {
            Log.d(TAG, "getPb");
        }
        try {
            String jsonCache = cache.getWifiMacCache();
            // clear all
            clearCache();

            if (TextUtils.isEmpty(jsonCache)) {
                if (LogUtil.LogConfig.debugEnabled) {
                    Log.d(TAG, "no wifi mac address cache");
                }
                // Returns null, not an empty list, when there is nothing to report.
                return null;
            }
            if (LogUtil.LogConfig.debugEnabled) {
                Log.d(TAG, "Wifi Mac Address Cache:");
                Log.d(TAG, jsonCache);
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonCache);
            } catch (JSONException e) {
                if (LogUtil.LogConfig.errorEnabled) {
                    Log.e(TAG, "Failed to parse json", e);
                }
                return null;
            }

            Iterator<String> macAddresses = jsonObject.keys();
            if (macAddresses == null) {
                return null;
            }

            List<WifiProtos.WifiMacAddress> macList = new ArrayList<>();
            while (macAddresses.hasNext()) {
                String wifiMacAddressHash = macAddresses.next();
                WifiProtos.WifiMacAddress.Builder builder = WifiProtos.WifiMacAddress.newBuilder();
                builder.setMacAddressHash(wifiMacAddressHash);
                JSONArray jsonArray = jsonObject.optJSONArray(wifiMacAddressHash);
                // A key whose value is not an array is skipped, and no entry is added for it.
                if (jsonArray == null) {
                    if (LogUtil.LogConfig.errorEnabled) {
                        Log.d(TAG, "No connect info of mac address:" + wifiMacAddressHash);
                    }
                    continue;
                }
                for (int idx = 0; idx < jsonArray.length(); idx++) {
                    JSONObject recordObj = jsonArray.getJSONObject(idx);
                    long connectedTime = recordObj.optLong("connect_time");
                    // optLong gives 0 when the key is absent, so a connection that never closed is
                    // reported with disconnect time 0.
                    long disconnectionTime = recordObj.optLong("disconnect_time");
                    WifiProtos.ConnectionRecord.Builder recordBuilder =
                            WifiProtos.ConnectionRecord.newBuilder();
                    recordBuilder.setConnectTime(connectedTime);
                    recordBuilder.setDisconnectTime(disconnectionTime);
                    builder.addConnectionRecord(recordBuilder.build());
                }
                macList.add(builder.build());
            }
            return macList;
        } catch (JSONException e) {
            if (LogUtil.LogConfig.errorEnabled) {
                Log.e(TAG, "Failed to parse json", e);
            }
            return null;
        }
    }
}
