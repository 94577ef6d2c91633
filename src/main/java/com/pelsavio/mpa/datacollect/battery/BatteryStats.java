package com.pelsavio.mpa.datacollect.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Battery statistics as far as an app may read them: the battery state from the sticky battery
 * broadcast, the awake and asleep time since boot and the CPU speeds from sysfs. The per-component
 * times and the per-app power are held by the system (BATTERY_STATS is a system permission) and
 * count 0 here.
 */
public class BatteryStats {
    private final Context context;
    private Intent battery;
    private long startRealtime;
    private long startUptime;
    private BatteryCounters counters;

    /** The app (uid) a battery entry belongs to. */
    public interface UidInfo {
        int getUid();
    }

    public BatteryStats(Context context) {
        this.context = context;
    }

    /** Reads the battery state; sinceBoot counts the times from boot instead of from now. */
    public void start(boolean sinceBoot) {
        battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        startRealtime = sinceBoot ? 0 : SystemClock.elapsedRealtime();
        startUptime = sinceBoot ? 0 : SystemClock.uptimeMillis();
        int cpus = Runtime.getRuntime().availableProcessors();
        counters = new BatteryCounters(cpus);
        counters.put("battery.capacity", getBatteryCapacity());
        long[] speeds = new long[cpus];
        for (int i = 0; i < cpus; i++) {
            speeds[i] = readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
        }
        counters.putIndexed("cpu.speeds", speeds);
        counters.put("cpu.awake", getTotalTime() - getSleepTime());
        counters.put("cpu.idle", getSleepTime());
    }

    public void release() {
        battery = null;
        counters = null;
    }

    private static long readLong(String path) {
        File file = new File(path);
        if (!file.canRead()) {
            return 0;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            return Long.parseLong(in.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private int extra(String name) {
        return battery == null ? 0 : battery.getIntExtra(name, 0);
    }

    public long getStatsDuration() {
        return SystemClock.elapsedRealtime() - startRealtime;
    }

    public BatteryCounters getCounters() {
        return counters;
    }

    /** The battery level in percent of its scale. */
    public long getBatteryCapacity() {
        int scale = extra(BatteryManager.EXTRA_SCALE);
        return scale <= 0 ? 0 : extra(BatteryManager.EXTRA_LEVEL) * 100L / scale;
    }

    /** How the battery is charged now (BatteryManager.BATTERY_PLUGGED_*), 0 on battery. */
    public long getBatteryCharge() {
        return extra(BatteryManager.EXTRA_PLUGGED);
    }

    public long getBatteryVoltage() {
        return extra(BatteryManager.EXTRA_VOLTAGE);
    }

    public long getTotalTime() {
        return getStatsDuration();
    }

    public long getSleepTime() {
        return getStatsDuration() - (SystemClock.uptimeMillis() - startUptime);
    }

    public long getScreenOnTime() {
        return 0;
    }

    public long getScreenOffTime() {
        return 0;
    }

    public long getWifiOnTime() {
        return 0;
    }

    public long getWifiActiveTime() {
        return 0;
    }

    public long getBluetoothOnTime() {
        return 0;
    }

    public long getBluetoothActiveTime() {
        return 0;
    }

    public long getMobileOnTime() {
        return 0;
    }

    public long getMobileActiveTime() {
        return 0;
    }

    public long getGpsOnTime() {
        return 0;
    }

    public long getAudioTime() {
        return 0;
    }

    public long getVideoTime() {
        return 0;
    }

    public long getCameraTime() {
        return 0;
    }

    public ArrayList<Long> getWakeTimes() {
        return null;
    }

    public ArrayList<Long> getScreenTimes() {
        return null;
    }

    public List<BatterySipperExtend> getSippers() {
        return new ArrayList<>();
    }
}
