package com.pelsavio.tmmssuite.app.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

/** This app's version as its manifest gives it: versionName ("10.6.1") and versionCode (build). */
public class AppVersion {

    private static PackageInfo packageInfo() {
        Context context = AppContextProvider.get(AppContextHolder.context);
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static String getBuildVersion() {
        return String.valueOf(packageInfo().versionCode);
    }
}
