/*
 * Describes one installed application as a plain data holder that subclasses extend: names,
 * version, icon, storage sizes, a flag bit mask and system and selected marks. isMovable checks
 * the flag mask, taking the platform version into account. Every comparator here calls isMovable
 * first, so movable apps always come before non-movable ones, and only then do size or name decide
 * the order. The direction chosen at construction applies only within each movability group, never
 * to the grouping itself.
 */
package com.pelsavio.appmanager.info;

import android.graphics.drawable.Drawable;
import android.os.Build;

import com.pelsavio.tmmssuite.core.util.FileRemover;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.text.Collator;
import java.util.Comparator;

public class AppInfo {
    protected Drawable icon;
    protected String appName;
    protected String pkgName;
    protected String versionName;
    protected int versionCode;
    protected long appAllSize;

    protected long dataSize;
    protected long cacheSize;
    protected long codeSize;
    /**
     * Bit mask set through setFlags. isMovable tests two of its bits, and RecentAppInfo tests it
     * against ApplicationInfo.FLAG_UPDATED_SYSTEM_APP.
     */
    protected int flags;

    /**
     * Protected, so that subclass comparators such as AppStatusInfo.ByCodeSize can read it
     * directly.
     */
    protected boolean system;
    protected boolean selected;

    public Drawable getIcon() {
        return icon;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAppName() {
        return appName;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setCodeSize(long codeSize) {
        this.codeSize = codeSize;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getDataSize() {
        return dataSize;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getCodeSize() {
        return codeSize;
    }

    /**
     * On API 17 and above, requires flag 0x800000 to be set and flag 0x1000000 to be clear.
     */
    public boolean isMovable() {

        // Starts true, so devices below API 17 report every app as movable without looking at
        // flags.
        boolean hasAppMoveProperty = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ((flags & 0x800000) <= 0) {
                hasAppMoveProperty = false;
            }

            // Both tests must pass. This one can still clear the result after the first left it
            // true; for example, flags 0x1800000 carries both bits and gives false.
            if ((flags & 0x1000000) > 0) {
                hasAppMoveProperty = false;
            }
        }

        if (hasAppMoveProperty == true)
            return true;
        else
            return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSystem() {
        return system;
    }

    @Override
    public String toString() {
        // selected, system, versionCode and the three storage sizes are left out; flags are shown
        // in hexadecimal.
        return "appName:" + appName
                + ", pkgName:" + pkgName
                + ", versionName:" + versionName
                + ", flags:" + Integer.toHexString(flags)
                + ", appAllSize:" + FileRemover.formatSize(appAllSize);
    }

    public static final class ByName implements Comparator {
        private int direction = 1;

        public ByName(boolean asc) {
            direction = asc ? 1 : -1;
        }

        /**
         * Worked case: in descending order, a movable app named Zed and a non-movable app named
         * Abc still return -1 for (Zed, Abc), so Zed comes first. Only two movable apps or two
         * non-movable apps reach the Collator, and only there does direction apply.
         */
        public int compareApps(AppInfo object1, AppInfo object2) {
            Collator c = Collator.getInstance();
            String srcStr = object1.getAppName();
            String dstStr = object2.getAppName();
            //Non-movable apps sort after movable ones.
            if (!object1.isMovable() && object2.isMovable()) {
                return 1;
            } else if (!object2.isMovable() && object1.isMovable()) {
                return -1;
            }

            return c.compare(srcStr, dstStr) * direction;
        }

        /**
         * This is the entry point for the raw Comparator, so any element that is not an AppInfo
         * throws ClassCastException at the cast.
         */
        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((AppInfo) object1, (AppInfo) object2);
        }
    }

    /**
     * Uses the same movable-first grouping as ByName, then compares dataSize through
     * ViewUtil.compare, multiplied by direction.
     */
    public static final class ByDataSize implements Comparator {
        private int direction = 1;

        public ByDataSize(boolean asc) {
            direction = asc ? 1 : -1;
        }

        public int compareApps(AppInfo object1, AppInfo object2) {

            long srcSize = object1.getDataSize();
            long dstSize = object2.getDataSize();
            //Non-movable apps sort after movable ones.
            if (!object1.isMovable() && object2.isMovable())
                return 1;
            else if (!object2.isMovable() && object1.isMovable())
                return -1;

            return ViewUtil.compare(srcSize ,dstSize) * direction;
        }

        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((AppInfo) object1, (AppInfo) object2);
        }
    }

    /**
     * Identical to ByDataSize except that cacheSize is compared.
     */
    public static final class ByCacheSize implements Comparator {
        private int direction = 1;

        public ByCacheSize(boolean asc) {
            direction = asc ? 1 : -1;
        }

        public int compareApps(AppInfo object1, AppInfo object2) {

            long srcSize = object1.getCacheSize();
            long dstSize = object2.getCacheSize();
            //Non-movable apps sort after movable ones.
            if (!object1.isMovable() && object2.isMovable())
                return 1;
            else if (!object2.isMovable() && object1.isMovable())
                return -1;

            return ViewUtil.compare(srcSize ,dstSize) * direction;
        }

        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((AppInfo) object1, (AppInfo) object2);
        }
    }
}
