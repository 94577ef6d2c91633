package com.pelsavio.tmmssuite.wtp.browseroper.kindle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Finds the Samsung browser, which Samsung devices use in place of the stock browser.
 */
public class SamsungBrowserDetector {
    private static final String PACKAGE = "com.sec.android.app.sbrowser";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    public static boolean detect(Context context) {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && isInstalled(context);
    }
}
