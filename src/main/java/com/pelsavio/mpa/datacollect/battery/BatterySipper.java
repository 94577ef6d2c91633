/*
 * Represents one power consumer, usually a UID, with its consumption, per-component times and a
 * display label, and orders instances by decreasing consumption so a sorted list starts with the
 * heaviest. For app entries the constructor calls resolveLabel, which subclasses may override.
 * loadLabel asks the package manager for display names and stores the result in labelCache under
 * the UID's decimal string, which resolveLabel checks first on later calls to the same instance.
 */
package com.pelsavio.mpa.datacollect.battery;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;

class BatterySipper implements Comparable {

    static class CachedLabel {
        String label;
        String packageName;
        boolean system;
    }

    final Context context;
    double consumption;
    /**
     * Keyed by the UID in decimal; the map belongs to this instance, so lookups only hit entries
     * this same object stored through loadLabel.
     */
    final HashMap<String, CachedLabel> labelCache = new HashMap<String, CachedLabel>();
    String label;
    String packageName;
    int count = 0;
    SipperSource.SipperType type;

    long cpuTime;
    long wakeTime;
    long wifiTime;
    long bluetoothTime;
    long sensorTime;
    long cameraTime;
    long gpsTime;
    long phoneTime;

    BatterySipperExtend.UsageStats2 stats;
    HashMap<String, List<Long>> history;
    double percent;
    double share;
    BatteryStats.UidInfo uidSource;

    /**
     * Leaves context null, so resolveLabel and loadLabel, which dereference it, must not be called
     * on an object built this way.
     */
    BatterySipper() {
        this.context = null;
    }

    BatterySipper(Context context, String label,
        SipperSource.SipperType type, BatteryStats.UidInfo uidSource, double consumption) {

        this.context = context;
        this.label = label;
        this.uidSource = uidSource;
        this.type = type;
        this.packageName = "";
        this.stats = new BatterySipperExtend.UsageStats2();
        this.history = new HashMap<String,List<Long>>();

        this.consumption = consumption;
        // Because resolveLabel can be overridden, a subclass version runs here, before the
        // subclass's own field initializers have run.
        if (type == SipperSource.SipperType.APP && uidSource != null) {
            resolveLabel(uidSource);
        }
    }


    double getConsumption() {
        return consumption;
    }

    /** Sort by decreasing power use. */
    public int compareByConsumption(BatterySipper other) {
        // The arguments are swapped so larger consumption sorts first: this at 5.0 against other
        // at 2.0 gives Double.compare(2.0, 5.0) < 0, placing this first.
        return Double.compare(other.getConsumption(), getConsumption());
    }

    void resolveLabel(BatteryStats.UidInfo uidSource) {
        int uid = uidSource.getUid();
        String uidLabel = Integer.toString(uid);

        // A cache hit restores both label and package name without querying the package manager.
        if (labelCache.containsKey(uidLabel)) {
            CachedLabel c = labelCache.get(uidLabel);
            packageName = c.packageName;
            label = c.label;
        } else {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);

            // With no packages for the UID, UID 0 becomes "Android OS" and a label already equal
            // to "mediaserver" is capitalised; any other label is kept as passed to the
            // constructor.
            if (packages == null) {
                if (uid == 0) {
                    this.label = "Android OS";
                } else if ("mediaserver".equals(this.label)) {
                    this.label = "Mediaserver";
                }

                return;
            }

            // The first package name becomes the label, while packageName keeps its earlier value.
            label = packages[0];
        }
    }


    /**
     * Turns the UID's packages into a display label and a package to credit, then caches both
     * under the UID. An unknown UID falls back to its number as the label and caches nothing.
     */
    void loadLabel(boolean system) {
        final PackageManager pm = context.getPackageManager();
        int uid = uidSource.getUid();

        String[] pkgs = pm.getPackagesForUid(uid);

        if (pkgs == null) {
            label = Integer.toString(uid);
            return;
        }

        // Keeps the raw names, because the loop below overwrites pkgs entries with display labels.
        String[] orgPackages = new String[pkgs.length];
        System.arraycopy(pkgs, 0, orgPackages, 0, pkgs.length);

        for (int i = 0; i < pkgs.length; i++) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkgs[i], 0);
                CharSequence label = ai.loadLabel(pm);
                if (label != null) {
                    pkgs[i] = label.toString();
                }
                // Stops at the first package that has an icon and records its raw name; entries
                // after it keep their package names.
                if (ai.icon != 0) {
                    packageName = orgPackages[i];
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }

        }

        // A single package uses its display label, or its raw name if the lookup failed. With
        // several packages, the shared-user label of the first package that defines one wins; if
        // none defines one, the label is left as it was.
        if (pkgs.length == 1) {
            label = pkgs[0];
        } else {
            for (String pkg : orgPackages) {
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                if (pi.sharedUserLabel != 0) {
                    CharSequence nm = pm.getText(pkg,
                            pi.sharedUserLabel, pi.applicationInfo);

                    if (nm != null) {
                        label = nm.toString();
                        if (pi.applicationInfo.icon != 0) {
                            packageName = pkg;
                        }
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
        }

        // The system flag is stored with the entry so that the subclass's resolveLabel can restore
        // it on a cache hit.
        String uidLabel = Integer.toString(uidSource.getUid());
        CachedLabel c = new CachedLabel();
        c.label = label;
        c.packageName = packageName;
        c.system = system;
        labelCache.put(uidLabel, c);
    }

    @Override
    public int compareTo(Object another) {
        // Comparable is raw here, so the cast throws ClassCastException for any argument that is
        // not a BatterySipper.
        BatterySipper other = (BatterySipper) another;
        return compareByConsumption(other);
    }

}
