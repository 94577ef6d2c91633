/*
 * Maintains the scam pattern files under the app's data directory in Library/scam_pattern. init
 * must run first, because every path here is built from the dataDir it sets. init copies the
 * built-in assets when the installed pattern is older, loads the patterns and records the version
 * in the shared info map. updateFromServer downloads newer patterns and reloads them when
 * something changed, and startUpdateInBackground runs it on a new thread. init and
 * updateFromServer are synchronized on the class, so they never run at the same time.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.socialprivacyscanner.util.FilePath;
import com.pelsavio.tmmssuite.antimalware.mars.PatternDownloader;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.AssetCopier;
import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.File;
import java.util.Map;

public class ScamPatternUpdater {
    private static Context appContext = null;
    private static PatternDownloader updater;
    private static String dataDir;
    private static String patternFolder;

    public static String getPatternFolder() {
        return FilePath.combine(dataDir, "Library", "scam_pattern");
    }

    /**
     * Turns carriage returns, newlines and tabs into spaces and trims the ends; for example,
     * "1.2.3\n" becomes "1.2.3".
     */
    public static String normalizeVersion(final String version)
    {
        if (TextUtils.isEmpty(version)) {
            return "1.0.1000";
        }

        return version.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
    }

    /**
     * Compares dot-separated parts and pads the shorter version with "0". For example, "1.10"
     * against "1.9" is positive because 10 > 9, and "1.2" equals "1.2.0". Parts that are not
     * numbers fall back to a string comparison.
     */
    private static int compareVersions(final String a, final String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public static synchronized void init(final Context ctx) {
        appContext = ctx.getApplicationContext();

        dataDir = appContext.getApplicationInfo().dataDir;
        Logger.debug("UpdateScamPatternAgent", "Data Dir: " + dataDir);

        String curVer = getCurrentVersion();
        String buildinVer = getBuiltinVersion();
        Logger.info("UpdateScamPatternAgent", "Current Pattern: " + curVer);
        Logger.info("UpdateScamPatternAgent", "Builtin Pattern: " + buildinVer);

        // Versions compare part by part as numbers. The built-in pattern is copied only when the installed one
        // sorts lower, and with no version file the installed one reads as "1.0.1000".
        if (compareVersions(curVer, buildinVer) < 0) {
            deployBuiltinPattern();
            Logger.info("install finish");
        }

        // Loads whether or not the copy succeeded, since the result of deployBuiltinPattern is not
        // checked.
        ScamPatternManager.load(ctx);

        Map<String, String> infoMap = AppContextProvider.get(AppContextHolder.infoMap);
        // getCurrentVersion re-reads the version file, so the map shows what is installed on disk
        // after a possible deploy.
        infoMap.put("Scam Pattern", getCurrentVersion());
        Logger.info("UpdateScamPatternAgent", "Load Pattern: " + getCurrentVersion());
    }

    public static String getVersionFilePath() {
        return FilePath.combine(dataDir, "Library", "scam_pattern", "version.txt");
    }

    public static void startUpdateInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateFromServer();
            }
        });
        thread.start();
    }

    /**
     * Creates the downloader once, with its temporary zip inside the pattern folder. Each call
     * passes the installed version to it before downloading. On a change, the patterns are
     * reloaded and the info map is updated. Exceptions are printed, and the changed value reached
     * so far is returned.
     */
    public static synchronized boolean updateFromServer() {
        boolean changed = false;

        if (updater == null) {
            updater = new PatternDownloader("https://pattern-update.example", "/sdk/pattern/common/update", "YOUR_PRODUCT_ID", getPatternFolder() + "/scam_tmp.zip", true);
            updater.setEngineVersion(AppVersion.getVersionName());
        }

        try {
            updater.setPatternVersion(getCurrentVersion());
            changed = updater.download();
            Logger.info("UpdateScamPatternAgent", "Current Pattern: " + getCurrentVersion());

            if (changed) {
                ScamPatternManager.load(appContext);
                AppContextProvider.get(AppContextHolder.infoMap).put("Scam Pattern", getCurrentVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return changed;
    }

    public static String getBuiltinVersion() {
        // Reads the version shipped in the app assets, normalized the same way as the installed
        // one.
        return normalizeVersion(ViewUtil.readAsset("Library/scam_pattern/version.txt", false));
    }

    public static String getCurrentVersion() {
        return normalizeVersion(ViewUtil.readFile(getVersionFilePath(), false));
    }

    /**
     * Creates the pattern folder if needed and copies the assets under the scam_pattern prefix out
     * of the APK at sourceDir into it, returning the copier's result.
     */
    private static boolean deployBuiltinPattern() {
        Logger.info("UpdateScamPatternAgent", "Deploy pattern ...");

        patternFolder = getPatternFolder();

        File folder = new File(patternFolder);
        Logger.info("UpdateScamPatternAgent", "PatternFolder: " + patternFolder);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        Context appCtx = AppContextProvider.get(AppContextHolder.app);
        return AssetCopier.copyAssets(appCtx.getApplicationInfo().sourceDir, "assets/Library/scam_pattern/", patternFolder);
    }
}
