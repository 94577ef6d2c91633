package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.text.TextUtils;

/**
 * A URL split by UrlChecker2.parseUrl: url and host without the scheme, and the port.
 */
public class ParsedUrl {
    public String url;
    public String host;
    public int port;
    public boolean includePort;

    public boolean isValid() {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(host);
    }
}
