/*
 * Holds what is known about one APK file: its path, names, version, size, time, install state,
 * check mark and icon, all filled in by callers through setters. getIcon chooses between this
 * object's own icon and two drawables that all instances share and that are loaded from resources
 * the first time they are needed; the broken flag wins over the default-icon flag. The nested
 * BySize, ByName and ByFilePath comparators order instances, each in an ascending or descending
 * direction fixed when it is built. toString renders the fields as one line of text.
 */
package com.pelsavio.appmanager.info;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.util.FileRemover;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.text.Collator;
import java.util.Comparator;

public class ApkFileInfo {
    private String filePath;
    private String appName;
    private String versionName;
    private String pkgName;
    private String description;
    private boolean checked;
    private int versionCode;
    /**
     * When true, getIcon returns the shared broken-file icon, whatever icon or useDefaultIcon
     * hold.
     */
    private boolean broken = false; // is the file broken
    private long apkSize;
    private long apkTime;
    private boolean useDefaultIcon = false;
    /**
     * This object's own icon. getIcon returns it only when neither broken nor useDefaultIcon is
     * set, and it stays null until setIcon is called.
     */
    private Drawable icon;
    private InstallState installState;

    /**
     * Shared by every instance. It is loaded on the first getIcon call that needs it and then
     * reused, so the drawable is fetched from resources only once.
     */
    private static Drawable brokenIcon = null;
    private static Drawable defaultIcon = null;


    /**
     * How the file relates to the installed package. Callers set it through setInstallState; this
     * class only reads it back or prints it.
     */
    public enum InstallState {
        INSTALLED,
        UNINSTALLED,
        INSTALLED_UPDATE,
        INSTALLED_OLDER
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setInstallState(InstallState installState) {
        this.installState = installState;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUseDefaultIcon(boolean useDefaultIcon) {
        this.useDefaultIcon = useDefaultIcon;
    }

    public Drawable getIcon() {
        // The context is fetched on every call, even when this object's own icon is returned.
        Context context = AppContextProvider.getContext(AppContextHolder.context);
        // broken is checked first, so a file flagged both broken and useDefaultIcon shows the
        // broken icon.
        if(broken){
            if(brokenIcon == null) {
                brokenIcon = context.getResources().getDrawable((R.drawable.broken_file_icon));
            }
            return brokenIcon;
        }

        if(useDefaultIcon) {
            if(defaultIcon == null) {
                defaultIcon = context.getResources().getDrawable((R.drawable.ic_launcher));
            }
            return defaultIcon;
        }

        return icon;
    }

    public void setApkTime(long apkTime) {
        this.apkTime = apkTime;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getAppName() {
        return appName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDescription() {
        return description;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isBroken() {
        return broken;
    }

    public long getApkTime() {
        return apkTime;
    }

    public InstallState getInstallState() {
        return installState;
    }

    /**
     * Orders by apkSize through ViewUtil.compare. A descending instance multiplies that result by
     * -1, which reverses the order.
     */
    public static final class BySize implements Comparator {
        private int direction = 1;

        public BySize(boolean asc) {
            direction = asc ? 1 : -1;
        }

        public int compareApps(ApkFileInfo object1, ApkFileInfo object2) {
            return ViewUtil.compare(object1.getApkSize(), object2.getApkSize()) * direction;
        }

        /**
         * This is the entry point for the raw Comparator, so any element that is not an
         * ApkFileInfo throws ClassCastException at the cast.
         */
        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((ApkFileInfo) object1, (ApkFileInfo) object2);
        }
    }

    /**
     * Compares appName with a Collator for the default locale, fetched on each comparison, so the
     * order follows locale collation rules rather than raw character codes.
     */
    public static final class ByName implements Comparator {
        private int direction = 1;

        public ByName(boolean asc) {
            direction = asc ? 1 : -1;
        }

        public int compareApps(ApkFileInfo object1, ApkFileInfo object2) {
            Collator c = Collator.getInstance();
            String srcStr = object1.getAppName();
            String dstStr = object2.getAppName();
            return c.compare(srcStr, dstStr) * direction;
        }

        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((ApkFileInfo) object1, (ApkFileInfo) object2);
        }
    }

    /**
     * Orders by apkTime, the value passed through setApkTime, and handles direction the same way
     * as BySize.
     */
    public static final class ByFilePath implements Comparator {
        private int direction = 1;

        public ByFilePath(boolean asc) {
            direction = asc ? 1 : -1;
        }

        public int compareApps(ApkFileInfo object1, ApkFileInfo object2) {
            return ViewUtil.compare(object1.getApkTime(), object2.getApkTime()) * direction;
        }

        @SuppressWarnings("unchecked")
        public int compare(Object object1, Object object2) {
            return compareApps((ApkFileInfo) object1, (ApkFileInfo) object2);
        }
    }

    /**
     * Sizes and times are rendered through the FileRemover and ViewUtil helpers; description and
     * checked are not included.
     */
    @Override
    public String toString() {
        return "file:" + filePath
                + ", appName:" + appName
                + ", pkgName:" + pkgName
                + ", install:" + installState
                + ", versionCode:" + versionCode
                + ", versionName:" + versionName
                + ", apkSize:" + FileRemover.formatSize(apkSize)
                + ", apkTime:" + ViewUtil.formatTime(apkTime);
    }
}
