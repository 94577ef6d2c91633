package com.pelsavio.mpa;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the collected device report is written. It is also the "dump" file whose cached upload is
 * marked as a platinum record.
 */
public class DataFileLocator {

    public static String getDataFilePath(Context context) {
        File base = context.getExternalFilesDir(null);
        return base == null ? null : new File(base, "mpa/platinum_report.pb").getPath();
    }

    /** The report path, or null when external storage is not mounted. */
    public static String getPath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return getDataFilePath(context);
    }

    public static String getDumpFilePath(Context context) {
        return getDataFilePath(context);
    }
}
