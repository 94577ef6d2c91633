package com.pelsavio.tmmssuite.wtp.urlcheck;

/**
 * Verdict for a URL the VPN sees: parses it, takes the port the connection uses and runs
 * UrlChecker2. Returns null for a URL that does not parse.
 */
public class UrlChecker {
    public static UrlCheckResult check(String url, boolean httpsReq, int timeout, boolean useCache,
                                       boolean requestInfo, int port, boolean pcEnabled) {
        ParsedUrl purl = UrlChecker2.parseUrl(url);
        if (!purl.isValid()) {
            return null;
        }
        purl.port = port;
        UrlCheckResult result = new UrlCheckResult();
        UrlChecker2.getInstance().checkUrl(purl, result, httpsReq, null, timeout, useCache, requestInfo, pcEnabled);
        return result;
    }
}
