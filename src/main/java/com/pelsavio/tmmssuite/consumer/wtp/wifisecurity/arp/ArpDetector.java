package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.arp;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks for ARP spoofing in the kernel ARP table: another address that answers with the
 * gateway's MAC, or (gateway unknown) several addresses sharing one MAC. Posts
 * WifiCheckEvent("arp_detect", n), n the number of such addresses.
 */
public class ArpDetector {
    static String arpTable = "/proc/net/arp";
    private Thread thread;

    public void start(Context context) {
        int gw = 0;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.getDhcpInfo() != null) {
            gw = wm.getDhcpInfo().gateway;
        }
        final String gateway = gw == 0 ? null
                : (gw & 0xFF) + "." + (gw >> 8 & 0xFF) + "." + (gw >> 16 & 0xFF) + "." + (gw >>> 24);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new WifiCheckEvent("arp_detect", countSpoofed(gateway)));
            }
        });
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    static int countSpoofed(String gateway) {
        Map<String, String> macs = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new FileReader(arpTable))) {
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && !"00:00:00:00:00:00".equals(fields[3])) {
                    macs.put(fields[0], fields[3].toLowerCase());
                }
            }
        } catch (IOException e) {
            return 0;
        }
        String gwMac = gateway == null ? null : macs.get(gateway);
        int found = 0;
        Map<String, Integer> seen = new HashMap<>();
        for (Map.Entry<String, String> e : macs.entrySet()) {
            if (gwMac != null) {
                if (!e.getKey().equals(gateway) && e.getValue().equals(gwMac)) {
                    found++;
                }
            } else {
                Integer n = seen.get(e.getValue());
                seen.put(e.getValue(), n == null ? 1 : n + 1);
                if (n != null) {
                    found++;
                }
            }
        }
        return found;
    }
}
