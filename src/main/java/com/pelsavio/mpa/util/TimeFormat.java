package com.pelsavio.mpa.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times and durations as text for the MPA logs.
 */
public class TimeFormat {

    public static String formatDate(long timeMs) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMs));
    }

    /** A duration in ms as "[Nd ]HH:MM:SS". */
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        long days = s / 86400;
        String hms = String.format(Locale.US, "%02d:%02d:%02d", (s / 3600) % 24, (s / 60) % 60, s % 60);
        return days > 0 ? days + "d " + hms : hms;
    }

    public static String format(long ms) {
        return formatDuration(ms);
    }
}
