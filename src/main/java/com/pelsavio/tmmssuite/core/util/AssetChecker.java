package com.pelsavio.tmmssuite.core.util;

import java.io.IOException;
import java.util.zip.ZipFile;

/** Looks for an asset inside an APK. */
public class AssetChecker {
    public boolean exists(String apkPath, String asset) {
        try (ZipFile zip = new ZipFile(apkPath)) {
            return zip.getEntry("assets/" + asset) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
