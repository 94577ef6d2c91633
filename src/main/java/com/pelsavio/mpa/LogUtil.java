package com.pelsavio.mpa;

/**
 * Log tags and switches of the MPA code. The switches go by several names in the callers; each
 * group is one switch kept in step by LogConfig.setDebug.
 */
public class LogUtil {

    public static class LogConfig {
        public static boolean debug;
        public static boolean DEBUG;
        public static boolean debugEnabled;
        public static boolean info;
        public static boolean warn = true;
        public static boolean error = true;
        public static boolean ERROR = true;
        public static boolean errorEnabled = true;
        public static boolean e = true;

        /** Turns debug and info logging on or off. */
        public static void setDebug(boolean on) {
            debug = on;
            DEBUG = on;
            debugEnabled = on;
            info = on;
        }
    }

    public static String getTag(Class<?> cls) {
        return makeTag(cls.getSimpleName());
    }

    public static String makeTag(Class<?> cls) {
        return getTag(cls);
    }

    public static String makeTag(String name) {
        return "MPA." + name;
    }
}
