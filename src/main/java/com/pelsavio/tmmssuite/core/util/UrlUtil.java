package com.pelsavio.tmmssuite.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** URL text helpers. */
public class UrlUtil {
    /** Percent-decodes a URL as UTF-8; a URL that cannot be decoded is returned as it is. */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return url;
        }
    }
}
