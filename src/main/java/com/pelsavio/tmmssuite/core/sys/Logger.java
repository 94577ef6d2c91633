package com.pelsavio.tmmssuite.core.sys;

import android.util.Log;

/**
 * Static logging facade over android.util.Log. Messages below the current level are dropped;
 * outside debug mode only warnings and errors are written.
 */
public class Logger {

    /** Levels in android.util.Log order; level holds the current one. */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR;

        public static LogLevel level = DEBUG;
    }

    public static class AppInfo {
        public static String AppName = "TMMS";
    }

    private static boolean debugMode = false;

    public static void setDebugMode(boolean on) {
        debugMode = on;
    }

    /** Takes an android.util.Log priority (2 verbose ... 6 error). */
    public static void setLogLevel(int priority) {
        int i = Math.max(0, Math.min(priority - Log.VERBOSE, LogLevel.values().length - 1));
        LogLevel.level = LogLevel.values()[i];
    }

    public static void setLevel(LogLevel level) {
        LogLevel.level = level;
    }

    private static void write(int priority, String tag, String msg, Throwable tr) {
        if (priority - Log.VERBOSE < LogLevel.level.ordinal()) {
            return;
        }
        if (!debugMode && priority < Log.WARN) {
            return;
        }
        if (tag == null) {
            tag = AppInfo.AppName;
        }
        if (msg == null) {
            msg = "null";
        }
        if (tr != null) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, msg);
    }

    public static void verbose(String msg) { write(Log.VERBOSE, null, msg, null); }
    public static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg, Throwable tr) { write(Log.VERBOSE, tag, msg, tr); }
    public static void verboseUntagged(String msg) { verbose(msg); }
    public static void dump(String tag, String msg) { verbose(tag, msg); }

    public static void debug(String msg) { write(Log.DEBUG, null, msg, null); }
    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void d(String msg) { debug(msg); }
    public static void d(String tag, String msg) { debug(tag, msg); }
    public static void debugWithTag(String tag, String msg) { debug(tag, msg); }
    public static void trace(String msg) { debug(msg); }
    public static void trace(String tag, String msg) { debug(tag, msg); }
    public static void log(String msg) { debug(msg); }
    public static void log(String tag, String msg) { debug(tag, msg); }
    public static void logWithTag(String tag, String msg) { debug(tag, msg); }
    public static void print(String msg) { debug(msg); }
    public static void printTagged(String tag, String msg) { debug(tag, msg); }

    public static void info(String msg) { write(Log.INFO, null, msg, null); }
    public static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void i(String msg) { info(msg); }
    public static void i(String tag, String msg) { info(tag, msg); }
    public static void infoMessage(String msg) { info(msg); }

    public static void warn(String msg) { write(Log.WARN, null, msg, null); }
    public static void warn(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    public static void w(String msg) { warn(msg); }
    public static void w(String tag, String msg) { warn(tag, msg); }
    public static void warning(String tag, String msg) { warn(tag, msg); }
    public static void warnMessage(String msg) { warn(msg); }

    public static void error(String msg) { write(Log.ERROR, null, msg, null); }
    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }
    public static void e(String msg) { error(msg); }
    public static void e(String tag, String msg) { error(tag, msg); }
    public static void errorUntagged(String msg) { error(msg); }
}
