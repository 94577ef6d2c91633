package com.pelsavio.tmmssuite.consumer.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;

/**
 * Counts the scans of each kind (with the last package scanned) for the usage report.
 */
public class ScanRecordManager {
    public static final int TYPE_PRE_INSTALL = 3;
    private static final ScanRecordManager instance = new ScanRecordManager();

    public static ScanRecordManager getInstance() {
        return instance;
    }

    public void record(int type, String packageName) {
        SharedPreferences prefs = MarsScanHelper.getContext().getSharedPreferences("scan_records", Context.MODE_PRIVATE);
        prefs.edit().putInt("count_" + type, prefs.getInt("count_" + type, 0) + 1)
                .putString("last_" + type, packageName).apply();
    }
}
