/*
 * Turns a stored URL entry, which may use * as a wildcard, into a pair of case-insensitive
 * regexes, one for the domain and one for the path. It also splits URLs the same way so they can
 * be matched against those regexes.
 */
package com.pelsavio.tmmssuite.wtp.urlfilter;

import java.util.Locale;
import java.util.regex.Pattern;

public class UrlPatternCompiler {
    private static final Pattern escapePattern = Pattern.compile("([+\\[\\](){}\\$.?\\^|])");

    public static class UrlPattern {
        public String packageName = null;
        public Pattern domain = Pattern.compile("", Pattern.CASE_INSENSITIVE);
        public Pattern path = Pattern.compile("", Pattern.CASE_INSENSITIVE);

        @Override
        public String toString() {
            return "URLPattern [pk=" + packageName + ", domain=" + domain.pattern() + ", path=" + path.pattern() + "]";
        }
    }

    public static UrlPattern compile(String url) {
        UrlPattern pattern = new UrlPattern();
        if (url == null || url.length() == 0) {
            return pattern;
        }
        url = stripScheme(url);
        url = escapeRegex(url);
        String[] parts = splitDomainPath(url);
        parts[0] = normalizePath(parts[0]);
        pattern.domain = Pattern.compile(parts[0], Pattern.CASE_INSENSITIVE);
        pattern.path = Pattern.compile(parts[1], Pattern.CASE_INSENSITIVE);
        return pattern;
    }

    static String escapeRegex(String string) {
        // Metacharacters other than * and backslash get a backslash in front. Each * then becomes
        // .* so that it matches any text.
        return escapePattern.matcher(string).replaceAll("\\\\$1").replace("*", ".*");
    }

    static String stripScheme(String url) {
        String lower = url.toLowerCase(Locale.ENGLISH);
        String prefix = "";
        String[] prefixes = {"http://", "https://"};
        for (String p : prefixes) {
            if (lower.startsWith(p)) {
                prefix = p;
                break;
            }
        }
        return url.substring(prefix.length());
    }

    public static String[] splitDomainPath(String url) {
        int idx = url.indexOf("/");
        // A URL with no slash, or whose first slash is its last character, stays whole as the
        // domain with an empty path. For example, "a.com/" gives "a.com/" and "".
        if (idx == -1 || idx == url.length() - 1) {
            return new String[]{url, ""};
        } else {
            return new String[]{url.substring(0, idx),
                                url.substring(idx + 1)};
        }
    }

    static String normalizePath(String urlPath) {
        if (urlPath.endsWith("/") || urlPath.endsWith("\\")) {
            if (urlPath.length() == 1) {
                urlPath = "";
            } else {
                urlPath = urlPath.substring(0, urlPath.length() - 1);
            }
        }
        urlPath = urlPath + "/*";
        return urlPath;
    }
}
