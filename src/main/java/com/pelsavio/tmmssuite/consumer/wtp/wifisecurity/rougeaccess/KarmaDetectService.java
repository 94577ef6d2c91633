/*
 * Checks for access points that answer for a network they do not really serve. onCreate removes
 * leftover decoy profiles, adds a hidden WPA2 profile under a fresh random "TMMS-" name, and
 * registers a scan-results receiver. onHandleIntent then starts one scan on the worker thread and
 * waits. When results arrive, the receiver counts the entries that carry the decoy name, posts the
 * count as a "karma_detect" WifiCheckEvent, clears the shared scanning flag so the wait ends, and
 * releases the Wi-Fi lock. When the handler returns the IntentService stops, and onDestroy deletes
 * the decoy profiles and unregisters the receiver.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.rougeaccess;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ProtectionNotification;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class KarmaDetectService extends IntentService {
    private static final String CLASS_NAME = KarmaDetectService.class.getName();
    private static final String TAG = "KarmaDetectService";
    /**
     * Guards startForegroundNotification so that startForeground runs at most once per service
     * instance.
     */
    private boolean foregroundStarted = false;

    /**
     * Builds random strings for the decoy name and passphrase. Each character is drawn on its own
     * from 36 symbols with SecureRandom, so a 13-character name has 36^13 possible values.
     */
    private class SSIDGenerator{
        private Random rand = new SecureRandom();
        String randomString(int length){
            String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++)
                sb.append(characters.charAt(rand.nextInt(characters.length())));
            return sb.toString();
        }
    }

    private Handler handler = new Handler();
    private WifiManager wifiManager;
    /**
     * Written by the receiver on the main thread and polled by scanLoop on the worker thread;
     * volatile makes the receiver's false visible to the loop.
     */
    private volatile boolean scanning;
    private BroadcastReceiver scanReceiver;
    /**
     * Holds the decoy name in the quoted form WifiConfiguration.SSID uses, 20 characters in all: a
     * quote, "TMMS-", 13 random symbols and a closing quote.
     */
    private String fakeSsid;
    /**
     * Created in onCreate and held only from the scan start until scan results arrive.
     */
    private WifiManager.WifiLock wifiLock;

    public KarmaDetectService(){
        super(CLASS_NAME);
    }


    /**
     * Promotes the service to the foreground with the shared protection notification. Being
     * synchronized together with the flag, two concurrent calls cannot both start it.
     */
    @TargetApi(26)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private synchronized void startForegroundNotification(){
        if( foregroundStarted )
            return;
        Notification notification = ProtectionNotification.buildNotification(this, 0, AppPrefs.getShowTball() && (!LicenseFacade.isLicenseValid(this)));
        startForeground(30000, notification);
        foregroundStarted = true;
    }

    /**
     * Runs on the worker thread and blocks it until the receiver sets scanning to false. count
     * limits the lock and startScan to the first pass; later passes only sleep 5 seconds, so the
     * loop exits up to 5 seconds after the results arrive.
     */
    private void scanLoop(){
        int count = 0;
        while(scanning) {
            if (count == 0) {
                acquireWifiLock();
                // The lock is taken first so Wi-Fi stays awake for the scan whose results the
                // receiver waits for.
                wifiManager.startScan();
                count++;
            }
            try {
                Thread.sleep(5000L);
            } catch(Exception e) {

            }
        }
    }

    /**
     * Deletes each saved profile that matches the decoy pattern, then saves the configuration.
     * Returns false as soon as one removal fails, which leaves later matches in place and skips
     * the save, or when saving fails. Returns true for a null list, and also when an exception is
     * thrown, since the exception is only printed.
     */
    private boolean removeFakeNetworks(){
        try {
            //Remove fake networks
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    // The length check matches only names built by addFakeNetwork: quote plus
                    // "TMMS-" (6 characters) plus 13 random plus quote makes 20. A network that
                    // merely starts with "TMMS-" but has another length is kept.
                    if (!TextUtils.isEmpty(config.SSID) && config.SSID.startsWith("\"TMMS-") && config.SSID.length() == 20) {
                        Log.d(TAG, "remove fake network: " + config.SSID);
                        boolean removed = wifiManager.removeNetwork(config.networkId);
                        if (!removed) {
                            Log.d(TAG, "Error removing fake network!");
                            return false;
                        }
                    }
                }
                //Save configuration
                boolean saved = wifiManager.saveConfiguration();
                if (!saved) {
                    Log.d(TAG, "Error saving the network configuration while removing fake networks!");
                    return false;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    private void registerScanReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int nrOcurrences = 0;
                // Cleared before the action check, so any broadcast delivered here ends the wait
                // in scanLoop.
                scanning = false;
                Log.d(TAG, "onReceive");
                if (!intent.getAction().equals(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    return;
                }
                //without the location permission no scan results are read and zero occurrences are reported
                if(PermissionUtil.hasPermission(KarmaDetectService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)){
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for(ScanResult scanResult : scanResults){
                        // ScanResult.SSID has no quotes while fakeSsid does, so the scanned name
                        // is wrapped before comparing. Each matching entry counts once, so two
                        // BSSIDs advertising the decoy give 2.
                        if(("\"" + scanResult.SSID + "\"").equals(fakeSsid)){
                            nrOcurrences++;
                            Log.d(TAG, "Possible Karma attack detected!" +
                                            "\nBSSID: " + scanResult.BSSID +
                                            "\nDecoy SSID: " + scanResult.SSID +
                                            "\nCapabilities: " + scanResult.capabilities +
                                            "\nFrequency: " + scanResult.frequency +
                                            "\nSignal level (in dBm): " + scanResult.level
                            );
                        }
                    }
                }
                // Subscribers get one count per results broadcast; 0 means no entry used the decoy
                // name.
                EventBus.getDefault().post(new WifiCheckEvent("karma_detect", nrOcurrences));
                //no need for the Wifi lock anymore - let the system decide when it's safe to turn off Wifi
                releaseWifiLock();
            }
        };
        // Registered only after addFakeNetwork has set fakeSsid, which onReceive compares against.
        registerReceiver(scanReceiver, intentFilter);
    }

    /**
     * Stores a new decoy name and adds it as a hidden WPA2-PSK profile, then saves and enables it.
     * Returns false if addNetwork gives -1, or if saving or enabling fails. A SecurityException is
     * only printed, and the method then returns true.
     */
    private boolean addFakeNetwork(){
        fakeSsid = "\"TMMS-" + new SSIDGenerator().randomString(13) + "\"";

        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        WifiConfiguration wfc = new WifiConfiguration();
        wfc.SSID     = fakeSsid;
        // A quoted preSharedKey is taken as an ASCII passphrase, and 63 characters is the longest
        // length WPA allows for one.
        wfc.preSharedKey  = "\"".concat(new SSIDGenerator().randomString(63)).concat("\"");
        // Marked hidden so the device probes for this name directly instead of waiting to see it
        // broadcast.
        wfc.hiddenSSID      = true;
        wfc.status          = WifiConfiguration.Status.ENABLED;
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        try {
            Log.d(TAG, "going to add network " + fakeSsid);
            int netId = wifiManager.addNetwork(wfc);
            if (netId == -1) {
                Log.d(TAG, "Error adding fake network!");
                return false;
            } else {
                Log.d(TAG, "add Network returned " + netId);
                //Save configuration
                boolean saved = wifiManager.saveConfiguration();
                Log.d(TAG, "saveConfiguration returned " + saved);
                if(!saved){ //Could not save the network configuration
                    Log.d(TAG, "Error saving the network configuration for the fake network!");
                    return false;
                } else { //Enable the network
                    // Passing false leaves the other saved networks enabled, so the current
                    // connection is not forced off.
                    boolean enabled = wifiManager.enableNetwork(netId, false);
                    Log.d(TAG, "enableNetwork returned " + enabled);
                    if(!enabled){
                        Log.d(TAG, "Error enabling the fake network!");
                        return false;
                    }
                }
            }
        }catch(SecurityException e){
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // The foreground start is attempted only on Samsung devices where ViewUtil reports it as
        // required.
        if(ViewUtil.isManufacturer("samsung")){
            if(ViewUtil.isForegroundServiceRequired())
                startForegroundNotification();
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the radio fully active while the lock is held; the acquire and
        // release helpers use this instance.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "KarmaDetectService");

        //Make sure Wifi is enabled, we need it to scan for networks
        if(!wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(true)){
            Log.d(TAG, "Cannot enable Wifi. Active scans may not work.");
        }

        ///// start the actual logic
        scanning = true;
        // Order matters here. scanning is already true before the loop checks it. Old decoys go
        // before a new one is added, so only the fresh profile remains. The receiver registers
        // last, after fakeSsid is set.
        removeFakeNetworks();
        addFakeNetwork();
        registerScanReceiver();
    }

    private void acquireWifiLock(){
        //Lock Wifi from going to sleep - to allow us to always scan for the fake SSID
        if(!wifiLock.isHeld()) {
            // Not reference-counted, so the single release in releaseWifiLock frees the lock
            // however many times acquire ran.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            Log.d(TAG, "wifi lock acquired: " + wifiLock.isHeld());
        }
    }

    private void releaseWifiLock(){
        // Only a held lock is released, so calling this from both onReceive and onDestroy is
        // harmless.
        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The decoy profiles are removed on the way out so that none stays saved after the check.
        releaseWifiLock();
        removeFakeNetworks();
        if(scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            Log.d(TAG, "unregisterReceiver");
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // Blocks this worker-thread call until results arrive; when it returns, the IntentService
        // stops itself and onDestroy cleans up.
        scanLoop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Overrides IntentService's own return value so the system recreates the service if it is
        // killed. onHandleIntent never reads the intent, so a null one on restart changes nothing.
        return START_STICKY;
    }
}
