/*
 * Declares native URL parsing, request building and reply parsing, and keeps their results in
 * public static fields that the cb_ methods and setters write and the getters read back.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck.jni;

public class TmmsJni {
    /**
     * Start at -1 and null; as statics, one set of values is shared by every thread and stays
     * until the next write, so callers lock around a call and its reads.
     */
    public static int type = -1;
    public static int score = -1;
    public static int risk = -1;
    public static String host = null;
    public static String path = null;

    public static native int getURLInfo(String url);
    public static native String getRequestURL(String host, String path, String defaultPort,
                                              String wrs, boolean httpMethod);
    public static native int parseResponse(String responseBody);
    /**
     * Stores all three reputation values together, which WtpUrlCheckHelper reads after
     * parseResponse returns 0.
     */
    public static void cb_tmmsGetReputationResult(int type, int score, int risk) {
        TmmsJni.type = type;
        TmmsJni.score = score;
        TmmsJni.risk = risk;
    }

    public static void cb_tmmsGetHostPath(String host, String path) {
        TmmsJni.host = host;
        TmmsJni.path = path;
    }

    public static int getType() {
        return type;
    }

    public static void setType(int type) {
        TmmsJni.type = type;
    }

    public static int getScore() {
        return score;
    }

    public static void setScore(int score) {
        TmmsJni.score = score;
    }

    public static int getRisk() {
        return risk;
    }

    public static void setRisk(int risk) {
        TmmsJni.risk = risk;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        TmmsJni.host = host;
    }

    public static String getPath() {
        return path;
    }

    public static void setPath(String path) {
        TmmsJni.path = path;
    }
}
