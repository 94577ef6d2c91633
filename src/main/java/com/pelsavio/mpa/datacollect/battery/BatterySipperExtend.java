/*
 * Extends the battery entry with running state, memory figures, version data, a system flag, power
 * and a timestamp, and makes it Parcelable so these can be passed through a Parcel. Construction
 * runs in a fixed order. The superclass constructor calls the overridden resolveLabel, which sets
 * system and loaded. Then, for app entries, loadLabel runs only when no cached or special label
 * was found, loadMemory reads memory from the supplied cache map or from ActivityManager, and
 * loadVersion reads version data. Both loadMemory and loadVersion key on packageName, so they
 * depend on the label step having set it first.
 */
package com.pelsavio.mpa.datacollect.battery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mpa.LogUtil;

import java.util.HashMap;
import java.util.List;

public class BatterySipperExtend extends BatterySipper implements
        Parcelable, SipperSource {

    private static final String logTag = LogUtil.getTag(BatterySipperExtend.class);
    private boolean running = false;
    private double power = 0;
    private String versionName = "";
    private int versionCode = 0;
    private MemoryUsage memStats = null;
    private long timestamp = 0;
    // Set by resolveLabel while the super constructor runs, so they must not have initializers.
    private boolean loaded;
    private boolean system;

    private boolean fetchMemory = true;

    /**
     * Memory readings keyed by package name; when this is null, loadMemory queries the running
     * processes itself.
     */
    private HashMap<String, MemoryUsage> cache;

    /**
     * Used by CREATOR; context, stats and history stay null, so none of the loading steps may run
     * on such an object.
     */
    public BatterySipperExtend() {
    }

    public BatterySipperExtend(Context context, String label, SipperType type,
            BatteryStats.UidInfo uidSource, double consumption,
            HashMap<String, MemoryUsage> cache) {

        super(context, label, type, uidSource, consumption);

        // Assigned only after super returns, so it is still null while resolveLabel runs inside
        // the superclass constructor.
        this.cache = cache;

        if (type == SipperType.APP && uidSource != null) {
            // loaded is true when resolveLabel found a cached entry or the UID had no packages;
            // only otherwise is the package manager asked for labels.
            if (!loaded)
                loadLabel(system);

            if (fetchMemory) {
                loadMemory();
            }

            loadVersion();
        }
    }

    private void loadMemory() {
        if (cache == null) {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> lai = am
                    .getRunningAppProcesses();

            // A process counts only if its name equals packageName exactly; each match overwrites
            // memStats, so the last matching process wins.
            for (ActivityManager.RunningAppProcessInfo ai : lai) {
                if (ai.processName.equals(packageName)) {
                    running = true;
                    Debug.MemoryInfo[] dm = am.getProcessMemoryInfo(new int[] {
                        ai.pid
                    });

                    if (dm != null && dm.length > 0) {
                        if (memStats == null) {
                            memStats = new MemoryUsage();
                        }
                        // Debug.MemoryInfo totals are in kilobytes, so multiplying by 1024 stores
                        // bytes: 2048 kB of PSS becomes 2097152.
                        memStats.privateDirty = dm[0]
                                .getTotalPrivateDirty() * 1024;
                        memStats.sharedDirty = dm[0]
                                .getTotalSharedDirty() * 1024;
                        memStats.pss = dm[0].getTotalPss() * 1024;
                    }
                }
            }
        } else if (cache.containsKey(packageName)) {
            running = true;
            memStats = cache.get(packageName);
        } else {
            running = false;
        }
    }

    private void loadVersion() {
        // Skipped when no package was resolved, leaving versionName as "" and versionCode as 0.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(
                        packageName, 0);

                if (pi != null) {
                    versionName = pi.versionName;
                    versionCode = pi.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that can no longer be found resets the version fields, and the error
                // is logged when error logging is enabled.
                versionName = "";
                versionCode = 0;
                if (LogUtil.LogConfig.e) {
                    Log.e(logTag, e.getMessage(), e.getCause());
                }
            }
        }
    }

    void setPower(double p) {
        this.power = p;
    }

    void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    @Override
    void resolveLabel(BatteryStats.UidInfo uidSource) {
        int uid = uidSource.getUid();
        // UIDs below 10000 count as system without asking the package manager; the loop below then
        // breaks on its first pass.
        if (uid < 10000) {
            system = true;
        }

        String uidLabel = Integer.toString(uid);

        // A cache hit also restores system, which overrides the guess based on the UID range, and
        // marks the label as loaded.
        if (labelCache.containsKey(uidLabel)) {
            CachedLabel c = labelCache.get(uidLabel);
            this.packageName = c.packageName;
            this.label = c.label;
            this.system = c.system;
            loaded = true;
        } else {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);

            if (packages == null) {
                if (uid == 0) {
                    this.label = "Android OS";
                } else if ("mediaserver".equals(this.label)) {
                    this.label = "Mediaserver";
                }

                // Marking the entry as loaded makes the constructor skip loadLabel, so the special
                // label set above is kept.
                loaded = true;
                return;
            }

            for (String pName : packages) {
                try {
                    if (system) {
                        break;
                    }

                    ApplicationInfo ai = pm.getApplicationInfo(pName, 0);
                    // FLAG_SYSTEM is bit 0, so the masked value is 1 or 0. Once a package is found
                    // to be system, the next iteration breaks, so the flag ends true if any
                    // checked package is system.
                    this.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1;

                } catch (PackageManager.NameNotFoundException e) {
                    if (LogUtil.LogConfig.e) {
                        Log.e(logTag, e.getMessage(), e.getCause());
                    }
                }
            }

            // The label is left unchanged here; the constructor sees loaded as false and calls
            // loadLabel to fill it in.
            loaded = false;
        }
    }

    void setVersionName(String version) {
        this.versionName = version;
    }

    public String getVersionName() {
        // pi.versionName can be null, so callers get "" instead.
        return versionName == null ? "" : versionName;
    }

    void setPercent(double percent) {
        this.percent = percent;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public double getPower() {
        return power;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public long getWakeTime() {
        return this.wakeTime;
    }

    public long getWifiTime() {
        return wifiTime;
    }

    public long getBluetoothTime() {
        return bluetoothTime;
    }

    public long getSensorTime() {
        return sensorTime;
    }

    public MemoryUsage getMemStats() {
        return memStats;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public double getAmount() {
        return consumption;
    }

    public double getPercent() {
        return percent;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isRunning() {
        return running;
    }

    public SipperType getType() {
        return type;
    }

    public double getShare() {
        return percent;
    }

    public UsageStats2 getStats() {
        return stats;
    }

    public HashMap<String, List<Long>> getHistory() {
        return history;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match createFromParcel exactly. Booleans are written as 1/0 ints, and
        // only these eight values are carried, so consumption, memory and usage figures are not
        // restored on the receiving side.
        dest.writeString(getType().getKey());
        dest.writeInt(this.isSystem() ? 1 : 0);
        dest.writeInt(this.isRunning() ? 1 : 0);
        dest.writeString(label);
        dest.writeString(getPackageName());
        dest.writeString(getVersionName());
        dest.writeDouble(getPower());
        dest.writeLong(getTimestamp());
    }

    public static final Parcelable.Creator<BatterySipperExtend> CREATOR
            = new Parcelable.Creator<BatterySipperExtend>() {
        @Override
        public BatterySipperExtend createFromParcel(Parcel in) {
            BatterySipperExtend bs = new BatterySipperExtend();
            // Reads in the order writeToParcel wrote; any nonzero int is read as true.
            bs.type = SipperType.fromKey(in.readString());
            bs.system = in.readInt() != 0;
            bs.running = in.readInt() != 0;
            bs.label = in.readString();
            bs.setPackageName(in.readString());
            bs.setVersionName(in.readString());
            bs.setPower(in.readDouble());
            bs.setTimestamp(in.readLong());
            return bs;
        }

        @Override
        public BatterySipperExtend[] newArray(int size) {
            return new BatterySipperExtend[size];
        }
    };

    public static class MemoryUsage {
        /**
         * Values are in bytes when filled by loadMemory.
         */
        public long privateDirty = 0, sharedDirty = 0, pss = 0;
    }

    public static class UsageStats2 {
        public long foreground = 0,
            background = 0,
            cached = 0,
            sleep = 0,
            idle = 0,
            running = 0,
            wakeLock = 0,
            audio = 0,
            video = 0,
            camera = 0,
            flashlight = 0,
            wifiRx = 0,
            wifiTx = 0,
            mobileRx = 0,
            mobileTx = 0,
            gps = 0,
            bluetooth = 0;
    }
}
