package com.pelsavio.mars.marssdk.update;

/**
 * The outcome of one HttpGet request: status, body (in memory or in contentFile), error and time.
 */
public class HttpResponse {
    public static final int NO_ERROR = 0;
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROT_OTHERS = 2;

    public int responseCode;
    public byte[] content;
    public String contentFile;
    public String errorMsg;
    public int errorCode = ERROT_OTHERS;
    public long time;
}
