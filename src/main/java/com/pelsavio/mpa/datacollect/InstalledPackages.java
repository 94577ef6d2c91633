package com.pelsavio.mpa.datacollect;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Reads of the device for data collection: storage, memory, CPU ranges from sysfs, settings and
 * the installed packages.
 */
public class InstalledPackages {
    private static final String CPU = "/sys/devices/system/cpu/";

    /** A lowest and a highest value. */
    public static class Range {
        public long low;
        public long high;
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Collection needs the CPU folder of sysfs. */
    public static boolean isSupported() {
        return new File(CPU).isDirectory();
    }

    private static String readLine(String path, String prefix) {
        File file = new File(path);
        if (!file.canRead()) {
            return null;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length()).trim();
                }
            }
        } catch (IOException e) {
            // unreadable: unknown
        }
        return null;
    }

    private static long readLong(String path) {
        String s = readLine(path, "");
        return s == null || !s.matches("\\d+") ? -1 : Long.parseLong(s);
    }

    /** MemTotal of /proc/meminfo in bytes, 0 when unknown. */
    public static long getMemoryTotal(Context context) {
        String s = readLine("/proc/meminfo", "MemTotal:");
        return s == null ? 0 : Long.parseLong(s.replaceAll("\\D", "")) * 1024;
    }

    public static String getBasebandVersion() {
        return Build.getRadioVersion();
    }

    public static long getScreenOffTimeout(Context context) {
        return Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    public static int getAdbSetting(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
    }

    public static int getDevelopmentFlag(Context context) {
        ContentResolver cr = context.getContentResolver();
        return Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
    }

    /** The frequency range of CPU 0 in kHz, or null when unknown. */
    public static Range getCpuFreqRange() {
        long low = readLong(CPU + "cpu0/cpufreq/cpuinfo_min_freq");
        long high = readLong(CPU + "cpu0/cpufreq/cpuinfo_max_freq");
        if (low < 0 || high < 0) {
            return null;
        }
        Range range = new Range();
        range.low = low;
        range.high = high;
        return range;
    }

    /** The lowest and highest exit latency of CPU 0's idle states in microseconds, or null. */
    public static Range getCpuIdleRange() {
        Range range = null;
        for (int i = 0; ; i++) {
            long latency = readLong(CPU + "cpu0/cpuidle/state" + i + "/latency");
            if (latency < 0) {
                return range;
            }
            if (range == null) {
                range = new Range();
                range.low = latency;
                range.high = latency;
            }
            range.low = Math.min(range.low, latency);
            range.high = Math.max(range.high, latency);
        }
    }

    public static List<PackageInfo> getInstalledPackages(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }
}
