package com.pelsavio.tmmssuite.core.util;

import java.io.File;
import java.util.Locale;

/** File sizes. */
public class FileRemover {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** Bytes as text in the largest unit that keeps the number at 1 or more, e.g. "1.5 MB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double v = size;
        int unit = 0;
        while (v >= 1024 && unit < UNITS.length - 1) {
            v /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", v, UNITS[unit]);
    }

    public static long getFileSize(File file) {
        return file == null ? 0 : file.length();
    }
}
