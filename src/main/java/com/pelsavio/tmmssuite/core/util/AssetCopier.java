package com.pelsavio.tmmssuite.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Copies files out of an APK. */
public class AssetCopier {
    /**
     * Copies every file entry of the APK whose path starts with assetPath into destFolder, keeping
     * the part of its path after assetPath. False when the APK cannot be read or nothing matched.
     */
    public static boolean copyAssets(String apkPath, String assetPath, String destFolder) {
        int copied = 0;
        try (ZipFile zip = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(assetPath) || name.contains("..")) {
                    continue;
                }
                File out = new File(destFolder, name.substring(assetPath.length()));
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
                copied++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return copied > 0;
    }
}
