/*
 * Builds the list of storage volumes the app can use. It starts with the default external storage
 * directory, then adds extra mount points. These come from the hidden
 * StorageManager.getVolumePaths method, called by reflection, or from environment variables when
 * that call yields nothing. Only paths whose StatFs total size is above zero are kept. They are
 * then reduced by substring containment in addDeduplicatedPath and by volume id in
 * addUniqueVolume. The result is a list of SdCardInfo with the default path, when mounted, always
 * first.
 */
package com.pelsavio.appmanager.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("SdCardPath")
public class SdcardUtil {

    /**
     * Plain holder for a StatFs reading; both fields stay 0 unless getStorageSpace fills them.
     */
    public static class StorageSpace {
        public long totalSize = 0;      //bytes
        public long availableSize = 0;  //bytes

        @Override
        public String toString() {
            return "totalSize: " + totalSize
                    + ", availableSize: " + availableSize;
        }
    }

    //可挂载的外置卡路径
    public static final String[] knownSdCardPaths = {
            "/mnt/sdcard2",
            "/mnt/sdcard-ext",
            "/mnt/ext_sdcard",
            "/mnt/sdcard/SD_CARD",
            "/mnt/sdcard/extra_sd",
            "/mnt/extrasd_bind",
            "/mnt/sdcard/ext_sd",
            "/mnt/sdcard/external_SD",
            "/storage/sdcard1",
            "/storage/extSdCard"
    };

    /**
     * Returns null for a null or empty path, and also when StatFs throws, for example on a path
     * that does not exist. Callers must therefore check for null before reading the sizes.
     */
    public static StorageSpace getStorageSpace(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        StorageSpace storageSpace = null;
        try {
            StatFs statFs = new StatFs(path);
            // The block counts are read into long variables before multiplying, so the products
            // are computed in long: 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000,
            // which would not fit in an int.
            long availableBlocks = statFs.getAvailableBlocks();
            long totalBlocks = statFs.getBlockCount();
            long blockSize = statFs.getBlockSize();
            storageSpace = new StorageSpace();
            storageSpace.totalSize = blockSize * totalBlocks;
            storageSpace.availableSize = blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storageSpace;
    }

    /**
     * Keeps only the shortest of paths that contain one another as substrings. If the set holds
     * "/storage/sdcard1/sub" and "/storage/sdcard1" is added, the longer entry is removed and the
     * shorter one added. Adding the longer one to a set holding the shorter one is skipped. The
     * match is containment anywhere in the string, not only a path prefix, and an exact duplicate
     * returns at once.
     */
    private static void addDeduplicatedPath(HashSet<String> set, String path) {
        if (!set.contains(path)) {
            boolean needAdd = true;
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String previous = iterator.next();
                if (previous.contains(path)) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the set is still being scanned.
                    iterator.remove();
                    // maybe there are also similar string,
                    // so keep check until all items in set have been compared.
                } else if (path.contains(previous)) {
                    needAdd = false; // no need to add
                }
            }
            if (needAdd) {
                set.add(path);
            }
        }
    }

    /**
     * Read-only media counts as mounted here, so callers may receive a path they cannot write to.
     */
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return whether a new id has been added.
     */
    private static boolean addUniqueVolume(String path, ArrayList<Long> volumeIds) {
        if (path == null) {
            return false;
        }
        long volumeID = ViewUtil.getVolumeId(path);
        if (volumeID != 0 && !volumeIds.contains(volumeID)) {
            volumeIds.add(volumeID);
            return true;
        }
        Logger.warn(path + " has already been added.");
        return false;
    }

    /**
     * Any reflection failure, such as the method being absent, is caught and yields null, as does
     * a null context; getAvailableSdCards treats null as no paths.
     */
    @SuppressLint("InlinedApi")
    public static String[] getVolumePaths(Context context) {
        if (context != null) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Method getVolumePaths = sm.getClass().getMethod("getVolumePaths");
                return (String[]) getVolumePaths.invoke(sm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Matches by substring on the variable name, so any variable whose name includes either word
     * contributes its whole value. Every variable is logged at debug level.
     */
    public static HashSet<String> getEnvStoragePaths() {
        Map<String, String> map = System.getenv();
        HashSet<String> result = new HashSet<String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Logger.debug(key + ":" + value);
            if (key.contains(("EXTERNAL_STORAGE"))) {
                result.add(value);
            }
            if (key.contains(("SECONDARY_STORAGE"))) {
                result.add(value);
            }
        }

        return result;
    }

    @SuppressLint("NewApi")
    public static List<SdCardInfo> getAvailableSdCards(Context context) {
        List<SdCardInfo> list = new ArrayList<SdCardInfo>();
        String defPath = "";
        // defPath stays "" when storage is not mounted; the later checks rely on defPathAvailable
        // rather than on this string.
        boolean defPathAvailable = SdcardUtil.isSdCardMounted();
        if (defPathAvailable) {
            defPath = Environment.getExternalStorageDirectory().getPath();
        }

        boolean defPathEmulated = false;
        // Assumed internal unless the platform reports the default storage as removable and not
        // emulated, which can only be asked from Gingerbread on.
        boolean defPathInternal = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            defPathEmulated = Environment.isExternalStorageEmulated();
        }
        // A removable, non-emulated default path is not internal storage.
        // NOTE: This value will always be true for pre-Gingerbread devices.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (Environment.isExternalStorageRemovable() && !defPathEmulated) {
                defPathInternal = false;
            }
        }

        Logger.info(defPath + ", Removable: "
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                        && Environment.isExternalStorageRemovable())
                + ", defPathEmulated: " + defPathEmulated
                + ", defPathInternal: " + defPathInternal);

        try {
            HashSet<String> mounted = new HashSet<String>();
            HashSet<String> uniques = new HashSet<String>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                String[] paths = getVolumePaths(context);
                if (paths != null && paths.length > 0) {
                    for (int i = 0; i < paths.length; ++i) {
                        String path = paths[i];
                        // mounted records every path returned, even ones whose size check fails.
                        // The environment fallback below therefore runs only when getVolumePaths
                        // returned no paths at all.
                        if (!mounted.contains(path)) {
                            mounted.add(path);
                            StorageSpace storageSpace = SdcardUtil.getStorageSpace(path);
                            Logger.debug("SdcardUtil found a mount point: " + path + ", " + storageSpace);
                            if (storageSpace != null && storageSpace.totalSize > 0) {
                                addDeduplicatedPath(uniques, path);
                            }
                        }
                    }
                }
            }
            if (mounted.size() <= 0) {
                HashSet<String> storagePaths = getEnvStoragePaths();
                if (storagePaths != null && storagePaths.size() > 0) {
                    for (String path : storagePaths) {
                        if (!mounted.contains(path)) {
                            StorageSpace storageSpace = SdcardUtil.getStorageSpace(path);
                            Logger.debug("SdcardUtil found a mount point: " + path + ", " + storageSpace);
                            mounted.add(path);
                            if (storageSpace != null && storageSpace.totalSize > 0) {
                                addDeduplicatedPath(uniques, path);
                            }
                        }

                    }
                }
            }
            // add default path if it is mounted
            if (!mounted.contains(defPath) && defPathAvailable) {
                StorageSpace storageSpace = SdcardUtil.getStorageSpace(defPath);
                if (storageSpace != null && storageSpace.totalSize > 0) {
                    mounted.add(defPath);
                    addDeduplicatedPath(uniques, defPath);
                }
            }

            ArrayList<Long> volumeIds = new ArrayList<Long>();
            // The default entry goes first, and its volume id is reserved up front so that any
            // other path on the same volume is rejected by addUniqueVolume.
            if (defPathAvailable &&
                    defPath != null &&
                    defPath.length() > 0) {
                SdCardInfo defInfo = new SdCardInfo(defPath,
                        defPathEmulated,
                        defPathInternal);
                list.add(defInfo);
                volumeIds.add(ViewUtil.getVolumeId(defPath));
            }

            // final check
            for (String path : uniques) {
                Logger.info("final check: " + path);
                // Skips any path that is a substring of the default path, for example
                // "/storage/emulated" when the default is "/storage/emulated/0".
                if (defPath.contains(path)) {
                    Logger.info(path + " is the default sd card");
                } else {
                    // Only paths on a new, non-zero volume id become entries, and each of them is
                    // flagged as neither emulated nor internal.
                    if (addUniqueVolume(path, volumeIds)) {
                        SdCardInfo sdCardInfo = new SdCardInfo(path, false, false);
                        list.add(sdCardInfo);
                    }
                }
            }
        } catch (Exception e) {
            // On an unexpected exception the entries built so far are returned rather than an
            // empty list.
            e.printStackTrace();
        }
        return list;
    }

    public static class SdCardInfo {

        private final String path;
        private final boolean emulated;
        private final boolean internal; // see also: Environment.isExternalStorageRemovable()

        public SdCardInfo(String path, boolean emulated, boolean internal) {
            this.path = path;
            this.emulated = emulated;
            this.internal = internal;
        }

        /**
         * Prefixes "Internal SD card, " only when the entry was created as internal; otherwise the
         * description is just the path.
         */
        public String getDescription() {
            StringBuilder sb = new StringBuilder();
            if (internal) {
                sb.append("Internal SD card, ");
            }
            sb.append(path);
            return sb.toString();
        }

        public String getPath() {
            return path;
        }
    }
}
