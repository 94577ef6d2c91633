/*
 * Extends AppInfo with enabled, updated, install-time and APK-size values, plus a comparator that
 * puts system apps first.
 */
package com.pelsavio.appmanager.info;

import java.text.Collator;
import java.util.Comparator;

public class AppStatusInfo extends AppInfo {

    private boolean enabled;
    private boolean updated;
    private long installTime;
    private long apkSize;

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isUpdated() {
        return updated;
    }

    @Override
    public String toString() {
        // Appends only enabled and updated to the base description; installTime and apkSize are
        // not printed.
        return super.toString()
                + ", enabled:" + enabled
                + ", isUpdated:" + updated;
    }

    /**
     * Has no direction setting, so the order is fixed.
     */
    public static final class ByCodeSize implements Comparator {

        public int compareApps(AppStatusInfo object1, AppStatusInfo object2) {
            // Among system apps the larger code size comes first: code sizes 5000 and 2000 give
            // 2000 - 5000 = -3000, so the 5000 app sorts ahead.
            if (object2.system && object1.system) {
                long srcSize = object1.getCodeSize();
                long dstSize = object2.getCodeSize();

                return (int) (dstSize - srcSize);
            }

            if (object2.system) {
                //System apps sort before user apps.
                return 1;
            } else if (object1.system) {
                return -1;
            }

            // Reached only when neither app is a system app; user apps then follow ascending
            // collated name order.
            Collator c = Collator.getInstance();
            String srcStr = object1.getAppName();
            String dstStr = object2.getAppName();
            return c.compare(srcStr, dstStr);

        }

        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((AppStatusInfo) object1, (AppStatusInfo) object2);
        }
    }
}
