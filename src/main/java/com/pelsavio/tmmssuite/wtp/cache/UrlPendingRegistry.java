package com.pelsavio.tmmssuite.wtp.cache;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

import java.util.HashSet;
import java.util.List;

public class UrlPendingRegistry {
    /**
     * The set is static and guarded by the class lock, since loadFromDatabase adds to it from
     * the executor thread.
     */
    private static HashSet<String> bssids = new HashSet<>();

    public static synchronized void clear() {
        bssids.clear();
    }

    /**
     * Runs later on the shared single-thread executor. It adds the BSSID of each trusted Wi-Fi
     * entry and does not clear the set first. Re-adding an existing BSSID changes nothing.
     */
    public static void loadFromDatabase(Context context) {
        WtpProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                WtpRepository db = WtpProvider.getRepository(context);
                List<TrustedWifiEntry> entries = db.getAllTrustedWifi();
                if (entries != null && entries.size() > 0) {
                    for (TrustedWifiEntry e : entries) {
                        add(e.getBssid());
                    }
                }
            }
        });
    }

    public static synchronized void add(String bssid) {
        bssids.add(bssid);
    }

    public static synchronized void remove(String bssid) {
        bssids.remove(bssid);
    }

    public static synchronized boolean contains(String bssid) {
        return bssids.contains(bssid);
    }
}
