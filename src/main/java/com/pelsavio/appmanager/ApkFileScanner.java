/*
 * Walks each storage path from SdcardUtil.getAvailableSdCards on a background thread, looking for
 * .apk files, and reports each one to a listener as an ApkFileInfo. Parsing first tries the hidden
 * PackageParser and AssetManager APIs through reflection, resolved once into static fields. It
 * falls back to PackageManager.getPackageArchiveInfo only when that lookup failed. loadApkInfo
 * then compares the archive's version code with any installed copy to set an install state and a
 * description. A static counter caps how many icons are decoded, and a per-instance file limit
 * derived from the app memory class ends the walk early.
 */
package com.pelsavio.appmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.pelsavio.appmanager.info.ApkFileInfo;
import com.pelsavio.appmanager.util.SdcardUtil;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.FileRemover;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class ApkFileScanner {
    /**
     * Event listener for APK scan results
     */
    public static interface ApkScanListener {
        void onApkFound(ApkFileInfo info);

        void onScanFinished();

        void onLimitReached();
    }

    private PackageManager packageManager;
    private Context context;
    private ApkScanListener listener = null;
    private boolean cancelled = false;
    /**
     * Volatile because stop() sets it from another thread while the scan thread checks it on every
     * scanDirectory call. The scan thread also sets it itself when the file limit is hit.
     */
    private volatile boolean stopped = false;
    /**
     * Upper bound on .apk files reported in one scan, computed once from the memory class in the
     * constructor.
     */
    private int maxFiles = 0;
    private int scannedCount = 0;
    private static final String TAG = LogTagUtil.getTag(ApkFileScanner.class);
    /**
     * Reflection state is static and shared by all instances. initReflection fills the handles
     * once, and if any lookup throws, this flag turns false and routes parseApkFile to the
     * PackageManager path for the rest of the process.
     */
    private static boolean reflectionSupported = true;
    private static boolean reflectionInitialized = false;
    private static Constructor<?> packageParserConstructor = null;
    private static Method parsePackageMethod = null;
    private static Class<?> assetManagerClass = null;
    private static Method addAssetPathMethod = null;
    /**
     * Counts icons decoded since the last reset in the constructor or startScan. Once it reaches
     * maxIcons (100), further APKs get setUseDefaultIcon instead of a decoded icon scaled to
     * iconSize (48).
     */
    private static int parsedIconCount = 0;
    private static int maxIcons = 100;
    private static int iconSize = 48;

    public ApkFileScanner(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        // The counter is static, so constructing any scanner resets the icon cap for every
        // instance.
        ApkFileScanner.parsedIconCount = 0;
        maxFiles = computeMaxFiles();
    }

    /**
     * Equal version codes give INSTALLED, a higher archive code gives INSTALLED_UPDATE and a lower
     * one gives INSTALLED_OLDER; for example, archive 12 against installed 10 yields
     * INSTALLED_UPDATE. Any lookup failure, including a package that is not installed, gives
     * UNINSTALLED.
     */
    private ApkFileInfo.InstallState getInstallType(PackageManager pkgMgr, String pkgName, int versionCode) {
        ApkFileInfo.InstallState ret = ApkFileInfo.InstallState.INSTALLED;
        try {
            PackageInfo pkgMgrPkgInfo = pkgMgr.getPackageInfo(pkgName, 0);
            if (versionCode == pkgMgrPkgInfo.versionCode)
                ret = ApkFileInfo.InstallState.INSTALLED;
            else {
                ret = (versionCode > pkgMgrPkgInfo.versionCode) ? ApkFileInfo.InstallState.INSTALLED_UPDATE : ApkFileInfo.InstallState.INSTALLED_OLDER;
            }
        } catch (Exception e) {
            Logger.info(TAG, "Failed to get install type, " + e.getMessage());
            ret = ApkFileInfo.InstallState.UNINSTALLED;
        }

        return ret;
    }

    public static ApkFileInfo parseApkFile(Context context, String path) {
        return parseApkFile(context, path, true);
    }

    /**
     * Returns null for a missing file, or, when isPathAPKFile is true, for a path without a
     * case-insensitive .apk suffix. The PackageManager branch runs only when reflection is
     * unavailable, so a failed reflective parse is returned as null and not retried.
     */
    public static ApkFileInfo parseApkFile(Context context, String path, Boolean isPathAPKFile) {
        File file = new File(path);
        if (!file.exists())
            return null;
        if (isPathAPKFile && !path.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
            return null;
        }
        // Resolves the reflective handles on first use. The flag is set even when resolution
        // fails, so the lookup is never repeated.
        if (!reflectionInitialized) {
            initReflection(context);
            reflectionInitialized = true;
        }

        ApkFileInfo apkFileInfo = null;
        if (reflectionSupported) {
            apkFileInfo = parseWithReflection(context, path);
        }

        if (!reflectionSupported && apkFileInfo == null) {
            PackageManager pkgMgr;
            try {
                pkgMgr = context.getPackageManager();
                PackageInfo pkgInfo = pkgMgr.getPackageArchiveInfo(path,
                        PackageManager.GET_ACTIVITIES);
                // The helper is tried only when the platform call returns null for this archive.
                if (pkgInfo == null) {
                    pkgInfo = PackageUtils.getPackageArchiveInfo(file.getAbsolutePath());
                }

                if (pkgInfo != null) {
                    apkFileInfo = new ApkFileInfo();
                    String appName = null;
                    ApplicationInfo appInfo = pkgInfo.applicationInfo;
                    if (appInfo != null) {
                        // These two variables must be set, otherwise
                        // loadIcon will not work
                        appInfo.sourceDir = path;
                        appInfo.publicSourceDir = path;
                        // Only APK-file parses respect the icon cap; other callers always get a
                        // decoded icon and do not advance the counter.
                        if (isPathAPKFile) {
                            if (ApkFileScanner.parsedIconCount < ApkFileScanner.maxIcons) {
                                Drawable iconDrawable = appInfo.loadIcon(pkgMgr);
                                apkFileInfo.setIcon(
                                        ViewUtil.getScaledIcon(context, iconDrawable, iconSize));
                                ApkFileScanner.parsedIconCount++;
                            } else {
                                apkFileInfo.setUseDefaultIcon(true);
                            }
                        } else {
                            Drawable iconDrawable = appInfo.loadIcon(pkgMgr);
                            apkFileInfo.setIcon(
                                    ViewUtil.getScaledIcon(context, iconDrawable, iconSize));
                        }
                        appName = appInfo.loadLabel(pkgMgr).toString();
                        if (appName == null)
                            appName = appInfo.name;
                    }

                    // If there is no applicationInfo or no label was found, the package name
                    // becomes the display name.
                    if (appName == null) {
                        appName = pkgInfo.packageName;
                    }

                    apkFileInfo.setAppName(appName);
                    apkFileInfo.setPkgName(pkgInfo.packageName);
                    apkFileInfo.setVersionCode(pkgInfo.versionCode);
                    apkFileInfo.setVersionName(pkgInfo.versionName);
                }
            } catch (Exception e) {
                // Any failure in the fallback yields null, which loadApkInfo passes through and
                // scanDirectory turns into a broken-file entry.
                apkFileInfo = null;
                e.printStackTrace();
            }
        }

        System.gc();
        return apkFileInfo;
    }

    /**
     * Picks the string by state, formatted with the version name. Update and older states get
     * their own strings; every other state, including UNINSTALLED, uses apk_desc.
     */
    private String getInstallDescription(ApkFileInfo.InstallState state, String versionName) {
        String desc = "";
        if (state == ApkFileInfo.InstallState.INSTALLED_UPDATE) {
            desc = context.getString(R.string.apk_desc_new, versionName);
        } else if (state == ApkFileInfo.InstallState.INSTALLED_OLDER) {
            desc = context.getString(R.string.apk_desc_old, versionName);
        } else {
            desc = context.getString(R.string.apk_desc, versionName);
        }
        return desc;
    }

    /**
     * Looks up PackageParser's String constructor, its parsePackage(File, String, DisplayMetrics,
     * int) method and AssetManager.addAssetPath(String). Any exception marks reflection
     * unsupported.
     */
    private static void initReflection(Context context) {
        try {
            Class<?> parserCls = Class.forName("android.content.pm.PackageParser");
            packageParserConstructor = parserCls.getConstructor(String.class);
            parsePackageMethod = parserCls.getDeclaredMethod("parsePackage", File.class,
                    String.class, DisplayMetrics.class, Integer.TYPE);
            assetManagerClass = Class.forName("android.content.res.AssetManager");
            Class<?>[] typeArgs = new Class[]{String.class};
            addAssetPathMethod = assetManagerClass.getDeclaredMethod("addAssetPath", typeArgs);
            if (packageParserConstructor == null
                    || parsePackageMethod == null
                    || assetManagerClass == null
                    || addAssetPathMethod == null) {
                reflectionSupported = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reflectionSupported = false;
        }
    }

    /**
     * Depth-first walk: files ending in .apk (any case) are counted and reported, other files are
     * ignored, and directories recurse into their children. The count rises before the check, so
     * with maxFiles 300 the 301st APK sets stopped, fires onLimitReached and is not itself
     * reported. Every later call returns at the stopped check.
     */
    private void scanDirectory(File file) {
        if (stopped)
            return;
        if (file.isFile()) {
            String fileName = file.getName();
            if (fileName.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                this.scannedCount++;
                if (this.scannedCount > maxFiles) {
                    stopped = true;
                    if (listener != null)
                        listener.onLimitReached();
                    return;
                }
                String path = file.getAbsolutePath();
                ApkFileInfo info = loadApkInfo(path);
                // Incomplete ApkFileInfo
                if (info == null) {
                    // A file that fails to parse is still reported, built from file metadata and
                    // marked UNINSTALLED and broken. The name keeps everything before the last
                    // dot, so "game.apk" gives "game".
                    info = new ApkFileInfo();
                    info.setAppName(fileName.substring(0, fileName.lastIndexOf(".")));
                    info.setVersionName("");
                    info.setInstallState(ApkFileInfo.InstallState.UNINSTALLED);
                    info.setApkTime(file.lastModified());
                    info.setApkSize(FileRemover.getFileSize(file));
                    info.setFilePath(path);
                    info.setChecked(true);
                    info.setDescription(context
                            .getString(R.string.apk_broken));
                    info.setBroken(true);
                }
                Logger.debug(TAG, info.toString());
                if (listener != null)
                    listener.onApkFound(info);
            }
        } else {
            // listFiles returns null for a path it cannot list, and such directories are skipped.
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File child : files)
                    scanDirectory(child);
            }
        }
    }

    /**
     * Parses the archive with the hidden PackageParser, then builds a Resources over a fresh
     * AssetManager pointed at the APK. It is paired with the host's display metrics and
     * configuration, so the APK's own icon and label IDs resolve. Returns null when the parser
     * result or its applicationInfo is null, or when any step throws.
     */
    private static ApkFileInfo parseWithReflection(Context context, String path) {
        Object pkgParserPkg = null;
        Field appInfoFld = null;
        ApplicationInfo appInfo = null;
        Object assetMgr = null;
        Resources res = null;
        ApkFileInfo apkFileInfoData = null;
        Constructor<?> resCtor = null;
        PackageInfo pkgInfo = null;

        Object packageParser = null;
        try {
            Object[] constructorArgs = new Object[]{path};
            packageParser = packageParserConstructor.newInstance(constructorArgs);
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            File sourceFile = new File(path);

            Object[] parserArgs = new Object[]{sourceFile, path, metrics, 0};
            pkgParserPkg = parsePackageMethod.invoke(packageParser, parserArgs);
            if (pkgParserPkg == null) {
                Logger.error(TAG, "pkgParserPkg is null for " + path);
                return null;
            }

            // The parsed package's type is only reachable reflectively, so its applicationInfo
            // field is read by name.
            appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
            if (appInfoFld.get(pkgParserPkg) == null) {
                Logger.error(TAG, "appInfoFld is null for " + path);
                return null;
            }

            appInfo = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
            Object[] assetMgrArgs = new Object[]{path};
            assetMgr = assetManagerClass.newInstance();
            // addAssetPath makes the APK's resources visible to this AssetManager; the icon and
            // label lookups below depend on it.
            addAssetPathMethod.invoke(assetMgr, assetMgrArgs);

            Class<?> resCls = Resources.class;
            Resources context_res = context.getResources();
            Class<?>[] resCtorParamTypes = new Class[]{assetMgr.getClass(),
                    context_res.getDisplayMetrics().getClass(),
                    context_res.getConfiguration().getClass()};
            resCtor = resCls.getConstructor(resCtorParamTypes);

            Object[] resCtorArgs = new Object[]{assetMgr,
                    context_res.getDisplayMetrics(),
                    context_res.getConfiguration()};
            res = (Resources) resCtor.newInstance(resCtorArgs);
            apkFileInfoData = new ApkFileInfo();
            String appName;
            if (appInfo != null) {
                // An icon ID of 0 means no icon. That case, reaching the cap and a failed decode
                // all fall back to the default icon.
                if (appInfo.icon != 0x0 && ApkFileScanner.parsedIconCount < ApkFileScanner.maxIcons) {
                    try {
                        Drawable iconDrawable = res.getDrawable(appInfo.icon);
                        apkFileInfoData.setIcon(ViewUtil.getScaledIcon(context, iconDrawable, iconSize));
                        ApkFileScanner.parsedIconCount++;
                    } catch (Exception e) {
                        Logger.error(TAG, "Failed to get apk icon for " + path + ", " + e.getMessage());
                        apkFileInfoData.setUseDefaultIcon(true);
                    }
                } else {
                    apkFileInfoData.setUseDefaultIcon(true);
                }

                // The label is the resource text when labelRes is set, or the package name if that
                // text is blank. Otherwise it is the file name before the last dot, so "tool.apk"
                // gives "tool".
                if (appInfo.labelRes != 0x0) {
                    appName = res.getText(appInfo.labelRes).toString();
                    if (appName.trim().length() == 0) {
                        appName = appInfo.packageName;
                    }
                } else {
                    File file = new File(path);
                    String fileName = file.getName();
                    appName = fileName.substring(0, fileName.lastIndexOf("."));
                }

                apkFileInfoData.setAppName(appName);
                apkFileInfoData.setPkgName(appInfo.packageName);
                PackageManager pkgMgr = context.getPackageManager();
                // Only the version fields are read.
                // If this returns null, the version stays unset.
                pkgInfo = pkgMgr.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if (pkgInfo != null) {
                    apkFileInfoData.setVersionName(pkgInfo.versionName);
                    apkFileInfoData.setVersionCode(pkgInfo.versionCode);
                }
            } else {
                Logger.error(TAG, "apkFileInfoData is null for " + path);
                apkFileInfoData = null;
            }
        } catch (Exception e) {
            apkFileInfoData = null;
            Logger.error(TAG, "Failed to get apk info for " + path + ", " + e.getMessage());
        } finally {
            // Runs on every exit, closing the AssetManager whenever it was created here.
            if (assetMgr instanceof AssetManager) {
                ((AssetManager) assetMgr).close();
            }
        }
        return apkFileInfoData;
    }

    /**
     * Maps the memory class in megabytes to a file limit through fixed tiers. For example, 128
     * gives 2500, 100 gives 1500, and anything under 24 gives 300.
     */
    private int computeMaxFiles() {
        int result = 3000;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryLimit = am.getMemoryClass();
        if (memoryLimit >= 256)
            result = 5000;
        else if (memoryLimit >= 192)
            result = 3000;
        else if (memoryLimit >= 128)
            result = 2500;
        else if (memoryLimit >= 96)
            result = 1500;
        else if (memoryLimit >= 64)
            result = 1200;
        else if (memoryLimit >= 48)
            result = 1000;
        else if (memoryLimit >= 24)
            result = 500;
        else
            result = 300;
        Logger.debug(TAG,
                "Max Memory size: " + memoryLimit + ", supported max apk files: " + result);
        return result;
    }

    /**
     * Returns null for a null context or path, or when parsing fails. Otherwise it completes the
     * parsed info with install state, modification time, size, path, checked flag and a
     * version-based description.
     */
    public ApkFileInfo loadApkInfo(String path) {
        if (context == null || path == null)
            return null;
        File file = new File(path);
        ApkFileInfo apkFileInfo = parseApkFile(this.context, path);
        if (apkFileInfo != null) {
            ApkFileInfo.InstallState installState = getInstallType(packageManager, apkFileInfo.getPkgName(),
                    apkFileInfo.getVersionCode());
            apkFileInfo.setInstallState(installState);
            apkFileInfo.setApkTime(file.lastModified());
            apkFileInfo.setApkSize(FileRemover.getFileSize(file));
            apkFileInfo.setFilePath(path);
            apkFileInfo.setChecked(true);
            apkFileInfo.setDescription(getInstallDescription(installState, apkFileInfo.getVersionName()));
        }
        return apkFileInfo;
    }

    /**
     * Only sets the flag; the scan thread notices it on its next scanDirectory call. Because
     * scannedCount stays within maxFiles, onScanFinished is still delivered.
     */
    public void stop() {
        stopped = true;
    }

    public void setListener(ApkScanListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the icon counter, stop flag and file count before each scan. Without mounted storage
     * it reports onScanFinished at once on the calling thread; otherwise a new thread walks each
     * storage path in turn.
     */
    public void startScan() {
        ApkFileScanner.parsedIconCount = 0;
        stopped = false;
        scannedCount = 0;
        if (!SdcardUtil.isSdCardMounted()) {
            listener.onScanFinished();
            return;
        }

        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<SdcardUtil.SdCardInfo> list = SdcardUtil.getAvailableSdCards(context);
                if (list != null && list.size() > 0) {
                    for (SdcardUtil.SdCardInfo info : list) {
                        Logger.debug(TAG, "Searching : " + info.getDescription());
                        File file = new File(info.getPath());
                        scanDirectory(file);
                    }
                }
                // Skipped after onLimitReached, so a set listener receives exactly one closing
                // callback.
                if (listener != null && scannedCount <= maxFiles) {
                    listener.onScanFinished();
                }
            }

        });
        scanThread.start();
    }
}
