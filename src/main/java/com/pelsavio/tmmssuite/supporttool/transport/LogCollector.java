/*
 * Gathers an app's diagnostic files into a storage tree and packs them into timestamped zip
 * archives. Text buffers and string lists are written as collect.log, crash.log or .ini dumps.
 * Building a LogDirectoryDbHelper copies databases, shared preferences and queued files into
 * files/log/dump. compressByType or compressTempFiles then zip a folder or a file list into
 * files/zip, and limitZipCount and backupCacheFile prune or rename the archives there. Every path
 * hangs off getStoragePath, which is re-evaluated on each call, and the static collectMode flag,
 * shared by all instances, picks between the collect and crash folders.
 */
package com.pelsavio.tmmssuite.supporttool.transport;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCollector {
    public static final String TAG = LogTagUtil.getTag(LogCollector.class);
    private Context context;
    /**
     * Static, so setCollectMode, saveMethodList or copyAllSourceFiles on one instance changes the
     * folder every other instance reads and writes: true selects files/log (collect), false
     * selects files/crash.
     */
    private static boolean collectMode = true;
    /**
     * Only written by limitZipCount, which then uses it as the number of archives kept per
     * extension; the initial 5 is not read before that.
     */
    private int maxZipCount = 5;
    /**
     * Root for the SD copies, set in the constructor to the external storage directory plus
     * /supporttools/<package name>; it mirrors the files/log and files/crash layout used under
     * getStoragePath.
     */
    private String externalDir = "";
    /**
     * Held only for getSourceFiles and setSourceFiles; nothing else in this class reads it.
     */
    private File[] sourceFiles;
    /**
     * When true, the save and dump methods also write a second copy under externalDir, and
     * saveMethodList builds a LogDirectoryDbHelper before saving.
     */
    private boolean copyToSd = false;
    /**
     * Leading part of every archive name built here, e.g. prefix + "_general_" + timestamp +
     * ".zip".
     */
    private String zipPrefix = "";
    /**
     * Files that LogDirectoryDbHelper copies by name into the dump folder; it starts empty and
     * this class only reads it.
     */
    private ArrayList<File> logFiles = new ArrayList();

    /**
     * The getStoragePath call in the final log line is not just logging: when external storage is
     * usable it creates the hidden storage folder.
     */
    public LogCollector(Context ctx) {
        Logger.debug(TAG, "init");
        this.context = ctx;
        // Built once, so externalDir does not follow later changes in storage state, unlike
        // getStoragePath.
        this.externalDir = Environment.getExternalStorageDirectory() + "/supporttools/" + this.context.getPackageName();
        this.zipPrefix = "Mobile_Security";
        Logger.debug(TAG, "get log store path:" + this.getStoragePath());
    }

    /**
     * Walks dirObj recursively and writes each regular file as an entry named by its path relative
     * to the first directory: with zipPath null at the top, a file collect/collect.log becomes
     * entry "collect/collect.log" with no leading slash. Directories get no entry of their own, so
     * empty folders are left out. Any I/O error propagates to the caller and aborts the rest of
     * the walk; an unlistable directory (listFiles null) just contributes nothing.
     */
    private ZipOutputStream zipDirectory(ZipOutputStream zos, File dirObj, String zipPath) throws FileNotFoundException, IOException {
        Logger.debug(TAG, "start doZip, source dir is " + dirObj);
        File[] files = dirObj.listFiles();
        if (files != null) {
            BufferedInputStream origin = null;

            for(int i = 0; i < files.length; ++i) {
                String path = (zipPath == null ? "" : zipPath + "/") + files[i].getName();
                if (files[i].isDirectory()) {
                    Logger.debug(TAG, "Open a directory: " + files[i].getAbsolutePath());
                    // Passing the extended path keeps the folder prefix on nested entries.
                    this.zipDirectory(zos, new File(dirObj, files[i].getName()), path);
                } else {
                    Logger.debug(TAG, "Zip a file: " + files[i].getAbsolutePath());

                    try {
                        origin = new BufferedInputStream(new FileInputStream(files[i]));
                        zos.putNextEntry(new ZipEntry(path));

                        // Copies one byte per call; the BufferedInputStream keeps this from
                        // becoming one read of the underlying file per byte.
                        while(true) {
                            int singleByte;
                            if ((singleByte = origin.read()) == -1) {
                                break;
                            }

                            zos.write(singleByte);
                        }
                    } finally {
                        if (origin != null) {
                            origin.close();
                        }
                    }
                }
            }
        }

        // Flushes but neither finishes nor closes the stream; the caller owns zos, and closing it
        // is what writes the zip central directory.
        zos.flush();
        return zos;
    }

    /**
     * Writes each given file as a top-level entry named by its file name only, so two files with
     * the same name from different folders collide; ZipOutputStream rejects the second with a
     * ZipException, which the catch below treats like any other per-file failure. Unlike
     * zipDirectory, a failing file is printed and skipped and the loop continues. files must be
     * non-null.
     */
    private ZipOutputStream zipFiles(ZipOutputStream zos, File[] files, String zipPath) throws FileNotFoundException, IOException {
        BufferedInputStream origin = null;
        FileInputStream fis = null;

        for(int i = 0; i < files.length; ++i) {
            String path = (zipPath == null ? "" : zipPath + "/") + files[i].getName();

            try {
                Logger.debug(TAG, "Zip a file: " + files[i].getAbsolutePath());
                fis = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fis);
                zos.putNextEntry(new ZipEntry(path));

                int singleByte;
                while((singleByte = origin.read()) != -1) {
                    zos.write(singleByte);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    fis.close();
                }

                if (origin != null) {
                    origin.close();
                }

            }
        }

        zos.flush();
        return zos;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and closes both streams only on success;
     * after an IOException the streams stay open, which is why every caller also closes its own
     * references in a finally block. Errors are printed, never thrown, so callers cannot tell a
     * failed copy from a good one.
     */
    private void copyStream(FileInputStream fis, FileOutputStream fos) {
        byte[] buffer = new byte[4096];

        try {
            int len;
            while((len = fis.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, len);
            }

            fis.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Affects every instance, since collectMode is static.
     */
    public static void setCollectMode(boolean mode) {
        collectMode = mode;
    }

    public static boolean isCollectMode() {
        return collectMode;
    }

    /**
     * Zips the whole log tree for the current mode: in collect mode that is files/log/, so the
     * collect and dump subfolders both go in, with entries such as "dump/sysinfo.ini"; otherwise
     * files/crash/. Returns false without creating destFile when the folder is missing, and false
     * on an I/O error, in which case a partly written destFile may remain for the caller to
     * delete. An error while closing is only printed and still yields true.
     */
    private boolean zipLogDirTo(File destFile) {
        ZipOutputStream zos = null;
        Logger.debug(TAG, "Zip to: " + destFile.getPath());
        File logdir;
        if (collectMode) {
            logdir = new File(this.getStoragePath() + "/files/log/");
        } else {
            logdir = new File(this.getStoragePath() + "/files/crash/");
        }

        if (!logdir.exists()) {
            Logger.debug(TAG, "Can't find this path: " + logdir.getAbsolutePath());
            return false;
        } else {
            try {
                try {
                    zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile.getPath())));
                    zos = this.zipDirectory(zos, logdir, null);
                } catch (IOException e) {
                    Logger.debug(TAG, "IOException " + e.getMessage());
                    return false;
                }
            } finally {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return true;
        }
    }

    /**
     * Same open and close pattern as zipLogDirTo, but over an explicit list; because zipFiles
     * swallows per-file errors, false here comes only from opening destFile, closing a source file
     * or the final flush.
     */
    private boolean zipFilesTo(File destFile, File[] files) {
        ZipOutputStream zos = null;
        Logger.debug(TAG, "Zip to: " + destFile.getPath());

        try {
            try {
                zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile.getPath())));
                zos = this.zipFiles(zos, files, null);
            } catch (IOException e) {
                Logger.debug(TAG, e.getMessage());
                return false;
            }
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return true;
    }

    /**
     * Creates the folders saveBuffer needs in collect mode: the local collect and zip folders and,
     * with copyToSd, externalDir and its collect folder. The crash and dump folders are not
     * created here; LogDirectoryDbHelper's constructor does that.
     */
    private void ensureDirectories() {
        this.ensureFilesFolder();
        File df = new File(this.getStoragePath() + "/files/log/collect/");
        if (!df.exists()) {
            df.mkdirs();
        }

        File zip = new File(this.getStoragePath() + "/files/zip/");
        if (!zip.exists()) {
            zip.mkdirs();
        }

        File sddf;
        if (this.copyToSd) {
            sddf = new File(this.externalDir);
            if (!sddf.exists()) {
                sddf.mkdirs();
            }

            sddf = new File(this.externalDir + "/files/log/collect/");
            if (!sddf.exists()) {
                sddf.mkdirs();
            }
        }

    }

    /**
     * When getStoragePath/files is missing, writes a small file through Context.openFileOutput
     * with mode 0 (MODE_PRIVATE); opening a file that way makes Android create the app's private
     * files directory as a side effect. If a regular file already occupies the path, nothing is
     * done.
     */
    private void ensureFilesFolder() {
        File dir = new File(this.getStoragePath() + File.separator + "files");
        if (!dir.isFile()) {
            if (!dir.exists()) {
                Logger.debug(TAG, "No files folder.. let's create it");
                FileOutputStream fos = null;

                try {
                    fos = this.context.openFileOutput("unneeded.txt", 0);
                    fos.write("unneeded".getBytes());
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else {
                Logger.debug(TAG, "We have files folder..");
            }

        }
    }

    /**
     * Needed before an archive name is built, since opening the zip output fails when its folder
     * is absent.
     */
    private void ensureZipDir() {
        File zip = new File(this.getStoragePath() + "/files/zip/");
        if (!zip.exists()) {
            zip.mkdirs();
        }

    }

    /**
     * Returns null when the folder is absent or unreadable, which the helper's constructor checks
     * before copying.
     */
    private File[] listDatabaseFiles() {
        return new File(this.getStoragePath() + "/databases/").listFiles();
    }

    /**
     * Same null rule as listDatabaseFiles.
     */
    private File[] listSharedPrefFiles() {
        return new File(this.getStoragePath() + "/shared_prefs/").listFiles();
    }

    /**
     * Zips the given files flat into files/zip/<prefix>_collect_<yyyyMMddHHmmss>.zip and returns
     * it, or null when zipFilesTo reports failure; unlike compressByType, a failed archive is not
     * deleted here. The timestamp has second resolution, so two calls within one second reuse the
     * name and the later overwrites the earlier.
     */
    public File compressTempFiles(File[] files) {
        Logger.debug(TAG, "compressAllTempFile()");
        this.ensureZipDir();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = sdf.format(new Date());
        File zipFile = new File(this.getStoragePath() + "/files/zip/" + this.zipPrefix + "_collect_" + dateString + ".zip");
        return this.zipFilesTo(zipFile, files) ? zipFile : null;
    }

    /**
     * Keeps at most maxCount newest files for .zip and for .bak separately, deleting the oldest.
     * Example with maxCount 5 and 8 zips: the array is sorted oldest first and the loop deletes
     * indices 0 to 2, leaving the 5 newest, while 3 .bak files stay since 3 is not above 5. A
     * maxCount of 0 removes every matching file. Returns true even when a delete fails.
     */
    public boolean limitZipCount(int maxCount) {
        this.maxZipCount = maxCount;
        File zipPath = new File(this.getStoragePath() + "/files/zip/");
        String[] extensions = new String[]{".zip", ".bak"};
        int extensionCount = extensions.length;

        for(int index = 0; index < extensionCount; ++index) {
            String ext = extensions[index];
            File[] files = zipPath.listFiles(new ExtensionFilter(ext));
            // listFiles returns null when the zip folder is missing, so that case is skipped
            // rather than failing.
            if (files != null && files.length > this.maxZipCount) {
                Arrays.sort(files, new LogCollector.FileAgeComparator());

                for(int i = 0; i < files.length - this.maxZipCount; ++i) {
                    Logger.debug(TAG, "Delete File:" + files[i].getName());
                    files[i].delete();
                }
            }
        }

        return true;
    }

    /**
     * Writes buf, encoded with the platform default charset, over collect.log in collect mode or
     * crash.log otherwise, replacing earlier content. Only collect mode creates its folders first;
     * in crash mode a missing files/crash folder makes the FileOutputStream fail and the method
     * return false. The SD copy runs in the finally block after the local file is closed, so it
     * reads the complete content; a failed copy is printed and does not change the true result.
     */
    public boolean saveBuffer(StringBuffer buf) {
        File file = null;
        FileOutputStream fos = null;
        FileInputStream fs = null;
        FileOutputStream dst = null;
        if (!collectMode) {
            collectMode = false;
        }

        Logger.debug(TAG, "save:" + String.valueOf(collectMode));

        try {
            if (collectMode) {
                this.ensureDirectories();
                file = new File(this.getStoragePath() + "/files/log/collect/collect.log");
            } else {
                file = new File(this.getStoragePath() + "/files/crash/crash.log");
            }

            fos = new FileOutputStream(file);
            fos.write(buf.toString().getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    if (this.copyToSd) {
                        if (collectMode) {
                            fs = new FileInputStream(file);
                            dst = new FileOutputStream(new File(this.externalDir + "/files/log/collect/collect.log"));
                            this.copyStream(fs, dst);
                        } else {
                            fs = new FileInputStream(file);
                            dst = new FileOutputStream(new File(this.externalDir + "/files/crash/crash.log"));
                            this.copyStream(fs, dst);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        return true;
    }

    /**
     * Forces collect mode for every instance, joins the strings with no separator (["a", "b"]
     * becomes "ab") and writes them through saveBuffer to collect.log. With copyToSd it first
     * builds a LogDirectoryDbHelper just for its constructor's copying and discards it; an
     * IOException there is printed and the save still goes ahead.
     */
    public boolean saveMethodList(List<String> listStr) {
        collectMode = true;
        StringBuffer fileBuf = new StringBuffer();
        Logger.debug(TAG, "save method list mode:" + String.valueOf(collectMode));

        for(int i = 0; i < listStr.size(); ++i) {
            fileBuf.append(listStr.get(i));
        }

        Logger.debug(TAG, "save method copyToSDStatus: " + this.copyToSd);
        if (this.copyToSd) {
            try {
                this.new LogDirectoryDbHelper(this.context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return this.saveBuffer(fileBuf);
    }

    /**
     * Maps numOfLog to a name label, 100 to _general_, 102 to _crash_ and anything else to
     * _simlock_, and zips the current mode's log tree into files/zip; the label comes only from
     * numOfLog and the folder only from collectMode. On success the source logs are deleted,
     * collect plus dump in collect mode and crash files otherwise. On failure the possibly partial
     * archive is deleted and null is returned.
     */
    public File compressByType(int numOfLog) {
        Logger.debug(TAG, "compress(), log type:" + numOfLog);
        this.ensureZipDir();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileLabel = "_simlock_";

        File zipName;
        if (numOfLog == 100) {
            fileLabel = "_general_";
        } else if (numOfLog == 102) {
            fileLabel = "_crash_";
        } else {
            fileLabel = "_simlock_";
        }

        zipName = new File(this.getStoragePath() + "/files/zip/" + this.zipPrefix + fileLabel + sdf.format(new Date()) + ".zip");
        if (this.zipLogDirTo(zipName)) {
            if (collectMode) {
                this.deleteDebugLogs();
            } else {
                this.deleteCrashFiles();
            }
        } else {
            zipName.delete();
            return null;
        }

        return zipName;
    }

    /**
     * Picks a hidden .tmms_files subfolder of the ViewUtil.getFilesDirPath path when external
     * storage reports "mounted" (Environment.MEDIA_MOUNTED) and WRITE_EXTERNAL_STORAGE is granted
     * (0 is PERMISSION_GRANTED), otherwise that path itself. Re-evaluated on every call and may
     * create the subfolder, so a permission change mid-run moves every later path, and files
     * already written under the other root stay where they are.
     */
    public String getStoragePath() {
        String path;
        if (Environment.getExternalStorageState().equals("mounted") && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
            File tmmsDir = new File(ViewUtil.getFilesDirPath(this.context) + File.separator + ".tmms_files");
            if (!tmmsDir.exists()) {
                tmmsDir.mkdirs();
            }

            path = tmmsDir.getAbsolutePath();
        } else {
            path = ViewUtil.getFilesDirPath(this.context);
        }

        return path;
    }

    /**
     * Read at the moment each save or copy runs, so set it before calling them; it also decides
     * which SD folders ensureDirectories and LogDirectoryDbHelper create.
     */
    public void setCopyToSd(boolean needToCopy) {
        this.copyToSd = needToCopy;
    }

    /**
     * Stores the array reference as given; getSourceFiles returns that same array.
     */
    public void setSourceFiles(File[] sourceFiles) {
        this.sourceFiles = sourceFiles;
    }

    /**
     * Joins the strings with no separator and writes them over files/log/dump/sysinfo.ini. The
     * dump folder is not created here, so it must already exist, e.g. from an earlier
     * LogDirectoryDbHelper construction; otherwise opening fails and false is returned. The result
     * is true only if the local write succeeded and, with copyToSd, opening the SD copy's streams
     * did not throw; errors inside copyStream are printed there and never reach these catches.
     */
    public boolean saveSysInfo(List<String> listStr) {
        StringBuffer fileBuf = new StringBuffer();
        Logger.debug(TAG, "save list mode:" + String.valueOf(collectMode));

        for(int i = 0; i < listStr.size(); ++i) {
            fileBuf.append(listStr.get(i));
        }

        FileOutputStream fos = null;
        File file = null;
        FileInputStream fs = null;
        FileOutputStream dst = null;
        boolean saved = false;

        try {
            file = new File(this.getStoragePath() + "/files/log/dump/sysinfo.ini");
            fos = new FileOutputStream(file);
            fos.write(fileBuf.toString().getBytes());
            saved = true;
        } catch (FileNotFoundException e) {
            // not logged; the result stays false
        } catch (Exception e) {
            // not logged; the result stays false
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    if (this.copyToSd) {
                        fs = new FileInputStream(file);
                        dst = new FileOutputStream(new File(this.externalDir + "/files/log/dump/sysinfo.ini"));
                        this.copyStream(fs, dst);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    saved = false;
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        return saved;
    }

    /**
     * Returns the folder this mode writes its log into, files/log/collect/ in collect mode and
     * files/crash/ otherwise; compressByType zips the wider parent files/log/ in collect mode.
     */
    public String getLogDirPath() {
        String path = null;
        if (collectMode) {
            path = this.getStoragePath() + "/files/log/collect/";
        } else {
            path = this.getStoragePath() + "/files/crash/";
        }

        return path;
    }

    /**
     * Renames one archive in files/zip by appending .bak, which moves it out of
     * listZipFiles(false) and hasZipFiles and into the .bak set that limitZipCount trims. With
     * exactly one file in the folder, that file is renamed whatever its name or extension.
     * Otherwise the newest file whose name contains the label is chosen: 103 gives simlock_, 102
     * crash_, anything else general_, so 101 picks general_ here while compressByType names 101
     * _simlock_. An empty folder picks nothing.
     */
    public void backupCacheFile(int numOfLog) {
        String postfix = ".bak";
        File z = new File(this.getStoragePath() + "/files/zip/");
        File[] files = z.listFiles();
        if (files != null) {
            String fileLabel = "general_";
            Long lastModTime = 0L;
            int lastIdx = -1;
            if (files.length != 1) {
                if (numOfLog == 103) {
                    fileLabel = "simlock_";
                } else if (numOfLog == 102) {
                    fileLabel = "crash_";
                } else {
                    fileLabel = "general_";
                }

                int i;
                for(i = 0; i < files.length; ++i) {
                    // Strict greater-than means the earlier array entry wins on equal timestamps;
                    // lastModTime starts at 0, so a file reporting 0 is never picked.
                    if (files[i].getName().contains(fileLabel) && files[i].lastModified() > lastModTime) {
                        lastModTime = files[i].lastModified();
                        lastIdx = i;
                    }
                }

                if (lastIdx >= 0 && lastIdx < files.length) {
                    z = new File(files[lastIdx].getAbsolutePath() + postfix);
                    // The result of renameTo is not checked, and the log line names the original
                    // file either way.
                    files[lastIdx].renameTo(z);
                    Logger.debug(TAG, "Backup cachefile... " + files[lastIdx].getName());
                }
            } else {
                z = new File(files[0].getAbsolutePath() + postfix);
                files[0].renameTo(z);
                Logger.debug(TAG, "Backup cachefile... " + files[0].getName());
            }
        }

    }

    /**
     * Same flow as saveSysInfo, writing files/log/dump/string.ini and optionally its SD copy, with
     * the same dump-folder precondition and result rules.
     */
    public boolean saveStringList(List<String> listStr) {
        StringBuffer fileBuf = new StringBuffer();
        Logger.debug(TAG, "save list mode:" + String.valueOf(collectMode));

        for(int i = 0; i < listStr.size(); ++i) {
            fileBuf.append(listStr.get(i));
        }

        FileOutputStream fos = null;
        File file = null;
        FileInputStream fs = null;
        FileOutputStream dst = null;
        boolean saved = false;

        try {
            file = new File(this.getStoragePath() + "/files/log/dump/string.ini");
            fos = new FileOutputStream(file);
            fos.write(fileBuf.toString().getBytes());
            saved = true;
        } catch (FileNotFoundException e) {
            // not logged; the result stays false
        } catch (Exception e) {
            // not logged; the result stays false
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    if (this.copyToSd) {
                        fs = new FileInputStream(file);
                        dst = new FileOutputStream(new File(this.externalDir + "/files/log/dump/string.ini"));
                        this.copyStream(fs, dst);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    saved = false;
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        return saved;
    }

    /**
     * Returns .bak files when bakFile is true, otherwise .zip files, matched case-insensitively;
     * null when files/zip does not exist, so callers must check. Order is whatever File.listFiles
     * gives, which is unsorted.
     */
    public File[] listZipFiles(boolean bakFile) {
        File zipDir = new File(this.getStoragePath() + "/files/zip/");
        String postfix = ".zip";
        if (bakFile) {
            postfix = ".bak";
        }

        File[] zipList = zipDir.listFiles(new ExtensionFilter(postfix));
        if (zipList != null) {
            for(int i = 0; i < zipList.length; ++i) {
                Logger.debug(TAG, "Zip file list:" + zipList[i].getPath());
            }
        }

        return zipList;
    }

    /**
     * Unlike listZipFiles, never returns null: a missing folder, no match or any exception gives
     * false.
     */
    public boolean hasZipFiles() {
        boolean hasZip = false;

        try {
            File zipDir = new File(this.getStoragePath() + "/files/zip/");
            if (zipDir.exists()) {
                File[] zipList = zipDir.listFiles(new ExtensionFilter(".zip"));
                if (zipList != null && zipList.length > 0) {
                    hasZip = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasZip;
    }

    /**
     * Switches every instance to collect mode and runs LogDirectoryDbHelper's constructor for its
     * copying; the helper is discarded and its database is never opened. Returns false only if
     * that constructor throws IOException; single copy failures are printed inside it and still
     * give true.
     */
    public boolean copyAllSourceFiles() {
        try {
            collectMode = true;
            Logger.debug(TAG, "getAllSourceFile:" + String.valueOf(collectMode));
            this.new LogDirectoryDbHelper(this.context);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zips the current mode's log tree into <prefix>_simlock_<timestamp>.zip and returns that File
     * whether or not zipLogDirTo succeeded, so the file may be missing or partial; unlike
     * compressByType it deletes no logs afterwards.
     */
    public File createSimlockZip() {
        this.ensureZipDir();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = sdf.format(new Date());
        File zipFile = new File(this.getStoragePath() + "/files/zip/" + this.zipPrefix + "_simlock_" + dateString + ".zip");
        this.zipLogDirTo(zipFile);
        return zipFile;
    }

    /**
     * Deletes the entries directly inside files/log/collect/ and files/log/dump/; a subfolder is
     * only removed if empty. If the collect folder cannot be listed, the method returns before
     * touching dump.
     */
    public void deleteDebugLogs() {
        Logger.debug(TAG, "delete debug log files");
        File debugLogDir = new File(this.getStoragePath() + "/files/log/collect/");
        File[] debugLogFileList = debugLogDir.listFiles();
        if (debugLogFileList == null) {
            return;
        }

        for(int i = 0; i < debugLogFileList.length; ++i) {
            debugLogFileList[i].delete();
        }

        debugLogDir = new File(this.getStoragePath() + "/files/log/dump/");
        debugLogFileList = debugLogDir.listFiles();
        if (debugLogFileList != null) {
            for(int i = 0; i < debugLogFileList.length; ++i) {
                debugLogFileList[i].delete();
            }
        }

    }

    /**
     * Deletes each entry directly inside files/crash/; a missing folder does nothing.
     */
    public void deleteCrashFiles() {
        Logger.debug(TAG, "delete crash files");
        File crashFileDir = new File(this.getStoragePath() + "/files/crash/");
        File[] crashFileList = crashFileDir.listFiles();
        if (crashFileList != null) {
            for(int i = 0; i < crashFileList.length; ++i) {
                crashFileList[i].delete();
            }
        }

    }

    public File[] getSourceFiles() {
        return this.sourceFiles;
    }

    /**
     * Accepts names ending with the extension, ignoring case, so "A.ZIP" matches ".zip";
     * directories with such names are accepted too.
     */
    class ExtensionFilter implements FilenameFilter {
        private String extension;

        public ExtensionFilter(String ext) {
            this.extension = ext.toLowerCase();
        }

        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(this.extension);
        }
    }

    /**
     * Orders files by last-modified time, oldest first, which limitZipCount relies on to delete
     * from the front of the array.
     */
    private class FileAgeComparator implements Comparator {
        private FileAgeComparator() {
        }

        public int compareModified(File f1, File f2) {
            // The long difference is compared against zero rather than cast to int, since a gap of
            // 2^32 ms cast to int would read as 0 and break the ordering.
            long diff = f1.lastModified() - f2.lastModified();
            if (diff > 0L) {
                return 1;
            } else {
                return diff == 0L ? 0 : -1;
            }
        }

        public int compare(Object o1, Object o2) {
            return this.compareModified((File)o1, (File)o2);
        }

        public boolean equals(Object obj) {
            return true;
        }
    }

    // Constructing this helper copies databases, shared preferences and listed files into the dump folder.
    class LogDirectoryDbHelper extends SQLiteOpenHelper {
        public SQLiteDatabase database;
        private Context context;

        /**
         * SQLiteOpenHelper's constructor only records the name and version, so no downloads.db is
         * opened or created here. The folder checks must run before the copies, since each copy
         * opens its destination in files/log/dump without creating it.
         */
        public LogDirectoryDbHelper(Context context) throws IOException {
            super(context, "downloads.db", null, 1);
            this.context = context;
            LogCollector.this.ensureFilesFolder();
            // The ensure calls sit inside the log message but always run, because the string is
            // built before Logger.debug is called; each returns true only if its folder already
            // existed, so a first run logs false for each. ensureSdDir runs here even when
            // copyToSd is false.
            Logger.debug(LogCollector.TAG, "Check_Folder:" + this.ensureSdDir() + "|" + this.ensureDumpDir() + " | " + this.ensureCollectDir() + "|" + this.ensureCrashDir());
            if (LogCollector.this.copyToSd) {
                Logger.debug(LogCollector.TAG, "Check_SD_Folder:" + this.ensureSdDir() + "|" + this.ensureSdDumpDir() + " | " + this.ensureSdCollectDir() + "|" + this.ensureSdCrashDir());
            }

            File[] dbfiles = LogCollector.this.listDatabaseFiles();
            if (dbfiles != null) {
                this.copyFiles(dbfiles);
            }

            File[] prefFiles = LogCollector.this.listSharedPrefFiles();
            if (prefFiles != null) {
                // Shared preferences take the same path as databases: copyFilesToSd and copyFiles
                // do identical work, a local dump copy plus an SD copy when copyToSd is set.
                this.copyFilesToSd(prefFiles);
            }

            this.copyArrayListFiles(".ini");
        }

        /**
         * Copies the whole source with one FileChannel.transferTo call from offset 0. Transfer
         * errors are printed and swallowed, while an error from closing a channel propagates as
         * IOException to the caller's catch.
         */
        private void copyChannel(FileInputStream fis, FileOutputStream fos) throws IOException {
            FileChannel input = null;
            FileChannel output = null;

            try {
                input = fis.getChannel();
                output = fos.getChannel();
                input.transferTo(0L, input.size(), output);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } finally {
                        if (output != null) {
                            output.close();
                        }

                    }
                }

            }

        }

        /**
         * Closes the public database field first if a caller stored one there, then lets
         * SQLiteOpenHelper close whatever it opened.
         */
        public synchronized void close() {
            if (this.database != null) {
                this.database.close();
            }

            super.close();
        }

        public void onCreate(SQLiteDatabase db) {
        }

        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        }

        /**
         * Copies each file in logFiles into files/log/dump/ under its own name, overwriting an
         * earlier copy of that name, and with copyToSd a second time into externalDir's dump
         * folder. A file that cannot be opened is printed and skipped without stopping the loop.
         */
        private void copyArrayListFiles(String prefix) {
            Logger.debug(LogCollector.TAG, "ArrayList file: " + LogCollector.this.logFiles.size());

            for(int i = 0; i < LogCollector.this.logFiles.size(); ++i) {
                Logger.debug(LogCollector.TAG, "ArrayList file: " + LogCollector.this.logFiles.get(i).getAbsolutePath());
                FileInputStream fs = null;
                FileOutputStream dst = null;

                try {
                    // The destination is opened before the source, so a missing source still
                    // leaves an empty or truncated destination file behind.
                    dst = new FileOutputStream(LogCollector.this.getStoragePath() + "/files/log/dump/" + LogCollector.this.logFiles.get(i).getName());
                    fs = new FileInputStream(LogCollector.this.logFiles.get(i).getAbsolutePath());
                    this.copyChannel(fs, dst);
                    if (LogCollector.this.copyToSd) {
                        dst = new FileOutputStream(LogCollector.this.externalDir + "/files/log/dump/" + LogCollector.this.logFiles.get(i).getName());
                        fs = new FileInputStream(LogCollector.this.logFiles.get(i).getAbsolutePath());
                        LogCollector.this.copyStream(fs, dst);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

        }

        /**
         * Copies each file into files/log/dump/ with channels and, with copyToSd, again into
         * externalDir through copyStream. A folder entry makes FileInputStream throw
         * FileNotFoundException, which is printed and skipped, so only regular files are copied.
         */
        private void copyFiles(File[] files) {
            for(int i = 0; i < files.length; ++i) {
                File srcF = new File(files[i].getPath());
                File dstF = new File(LogCollector.this.getStoragePath() + "/files/log/dump/" + files[i].getName());
                FileOutputStream dst = null;
                FileInputStream fs = null;

                try {
                    FileInputStream srcIn = new FileInputStream(srcF);
                    FileOutputStream dstOut = new FileOutputStream(dstF);
                    this.copyChannel(srcIn, dstOut);
                    if (LogCollector.this.copyToSd) {
                        fs = new FileInputStream(srcF);
                        dst = new FileOutputStream(new File(LogCollector.this.externalDir + "/files/log/dump/" + files[i].getName()));
                        LogCollector.this.copyStream(fs, dst);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

        }

        /**
         * Returns whether the folder already existed, not whether it exists now: a fresh mkdirs
         * also gives false.
         */
        private boolean ensureDumpDir() {
            File ddf = new File(LogCollector.this.getStoragePath() + "/files/log/dump/");
            if (!ddf.exists()) {
                ddf.mkdirs();
                return false;
            } else {
                return true;
            }
        }

        private void copyFilesToSd(File[] files) {
            for(int i = 0; i < files.length; ++i) {
                File srcF = new File(files[i].getPath());
                File dstF = new File(LogCollector.this.getStoragePath() + "/files/log/dump/" + files[i].getName());
                FileOutputStream dst = null;
                FileInputStream fs = null;

                try {
                    FileInputStream srcIn = new FileInputStream(srcF);
                    FileOutputStream dstOut = new FileOutputStream(dstF);
                    this.copyChannel(srcIn, dstOut);
                    if (LogCollector.this.copyToSd) {
                        fs = new FileInputStream(srcF);
                        dst = new FileOutputStream(new File(LogCollector.this.externalDir + "/files/log/dump/" + files[i].getName()));
                        LogCollector.this.copyStream(fs, dst);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dst != null) {
                        try {
                            dst.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

        }

        /**
         * Same existed-before result as ensureDumpDir, for files/log/collect/.
         */
        private boolean ensureCollectDir() {
            File cdf = new File(LogCollector.this.getStoragePath() + "/files/log/collect/");
            if (!cdf.exists()) {
                cdf.mkdirs();
                return false;
            } else {
                return true;
            }
        }

        /**
         * Same existed-before result as ensureDumpDir, for files/crash/.
         */
        private boolean ensureCrashDir() {
            File cf = new File(LogCollector.this.getStoragePath() + "/files/crash/");
            if (!cf.exists()) {
                cf.mkdirs();
                return false;
            } else {
                return true;
            }
        }

        /**
         * Checks WRITE_EXTERNAL_STORAGE first and returns false without touching storage when it
         * is not granted; otherwise creates externalDir if needed, returning true only when it
         * already existed.
         */
        private boolean ensureSdDir() {
            File sddf = new File(LogCollector.this.externalDir);
			if (ActivityCompat.checkSelfPermission(LogCollector.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0){
                return false;
            }
            if (!sddf.exists()){
                sddf.mkdirs();
                return false;
            }else{
                return true;
            }

        }

        /**
         * Same permission-then-create rule as ensureSdDir, for externalDir's dump folder.
         */
        private boolean ensureSdDumpDir() {
            File sdf = new File(LogCollector.this.externalDir + "/files/log/dump/");
			if (ActivityCompat.checkSelfPermission(LogCollector.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0){
                return false;
            }
            if (!sdf.exists()){
                sdf.mkdirs();
                return false;
            }else{
                return true;
            }
            
        }

        /**
         * Same permission-then-create rule as ensureSdDir, for externalDir's collect folder.
         */
        private boolean ensureSdCollectDir() {
            File sdf = new File(LogCollector.this.externalDir + "/files/log/collect/");
			if (ActivityCompat.checkSelfPermission(LogCollector.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0){
                return false;
            }
            if (!sdf.exists()){
                sdf.mkdirs();
                return false;
            }else{
                return true;
            }
            
        }

        /**
         * Same permission-then-create rule as ensureSdDir, for externalDir's crash folder.
         */
        private boolean ensureSdCrashDir() {
            File sdf = new File(LogCollector.this.externalDir + "/files/crash/");
			if (ActivityCompat.checkSelfPermission(LogCollector.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0){
                return false;
            }
            if (!sdf.exists()){
                sdf.mkdirs();
                return false;
            }else{
                return true;
            }
            
        }
    }
}
