package com.pelsavio.tmmssuite.wtp.browseroper;

import android.util.Patterns;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlExtractor {
    @SuppressWarnings("deprecation")
    private static final Pattern[] urlPatterns = new Pattern[]{ Patterns.WEB_URL, Patterns.IP_ADDRESS };
    private static final Pattern schemePattern = Pattern.compile("^(https?://)(.+)", Pattern.CASE_INSENSITIVE);

    @SuppressWarnings("deprecation")
    private static final Pattern ipPattern = Pattern.compile("^" + Patterns.IP_ADDRESS.pattern());

    private static final Set<String> mediaExtensions =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "jpg", "jpeg", "png", "mp4", "m4a", "mp3")));

    private static final Pattern[] latinSuffixPatterns = new Pattern[]{
            Pattern.compile("([\\u0000-\\u024F]+)([^\\u0000-\\u024F]+)$"),
            Pattern.compile("([^\\u0000-\\u024F]+)([\\u0000-\\u024F]+)$")
    };

    private static final Pattern[] latinPrefixPatterns = new Pattern[]{
            Pattern.compile("^([\\u0000-\\u024F]+)([^\\u0000-\\u024F]+)"),
            Pattern.compile("^([^\\u0000-\\u024F]+)([\\u0000-\\u024F]+)")
    };

    private static final Pattern portPattern = Pattern.compile(":\\d{1,5}");

    private static String joinWithSeparator(String[] arr, char sep) {
        StringBuilder joined = new StringBuilder();
        for (String str : arr) {
            joined.append(str);
            joined.append(sep);
        }
        joined.deleteCharAt(joined.length() - 1);
        return joined.toString();
    }

    /**
     * Extracts URLs and IP addresses from the given text.
     *
     * @return a list of normalized URLs from source
     */
    public static List<String> extractUrls(String source) {
        ArrayList<String> found = new ArrayList<String>();

        for (Pattern pattern : urlPatterns) {
            Matcher matcher = pattern.matcher(source);

            while (matcher.find()) {
                String rawUrl = matcher.group();
                rawUrl = normalizeUrl(rawUrl);
                if (rawUrl.isEmpty())
                    continue;

                rawUrl = BrowserHistoryChecker.addHttpScheme(rawUrl);
                found.add(rawUrl);
            }
        }

        return found;
    }

    private static String normalizeUrl(String url) {
        String scheme = "";
        Matcher schemeMatcher = schemePattern.matcher(url);
        if (schemeMatcher.find()) {
            scheme = schemeMatcher.group(1);
            url = schemeMatcher.group(2);
        }
        String seg[] = url.split("/");
        String host = seg[0];

        String hostParts[] = splitHost(host);
        String tld = hostParts[hostParts.length - 1];

        if (mediaExtensions.contains(tld.toLowerCase(Locale.ENGLISH))) {
            Logger.debug("UrlExtractor", "Not a TLD: " + tld);
            return "";
        }

        if (tld.length() < 2 && !ipPattern.matcher(host).find()) {
            Logger.debug("UrlExtractor", "Invalid top level domain: " + tld);
            return "";
        }

        String url_name = joinWithSeparator(hostParts, '.');

        int i = host.lastIndexOf('.') + 1;
        if (!host.substring(i).equals(tld)) {
            if (!scheme.isEmpty()) {
                url_name = host.substring(0, i) + tld;
            }
        } else {
            if (scheme.isEmpty()) {
                seg[0] = url_name;
            }
            url_name = joinWithSeparator(seg, '/');
        }
        if (!scheme.isEmpty()) {
            url_name = scheme + url_name;
        }
        return url_name;
    }

    /**
     * Domain specific normalization
     *
     * @return array of domain parts
     */
    private static String[] splitHost(String host) {
        String[] hostParts = host.split("\\.");

        String patternMatched;
        // first label: keep the trailing run after a script change
        patternMatched = trimDomainStart(hostParts[0]);
        if (!patternMatched.isEmpty()) {
            hostParts[0] = patternMatched;
        }
        // last label: keep the leading run before a script change
        patternMatched = trimDomainEnd(hostParts[hostParts.length - 1]);
        if (!patternMatched.isEmpty()) {
            hostParts[hostParts.length - 1] = patternMatched;
        }
        return hostParts;
    }

    private static String trimDomainStart(String domainStart) {
        Matcher patternMatcher;
        for (Pattern pattern : latinSuffixPatterns) {
            patternMatcher = pattern.matcher(domainStart);
            if (patternMatcher.find()) {
                return patternMatcher.group(2);
            }
        }
        return "";
    }

    private static String trimDomainEnd(String domainEnd) {
        Matcher patternMatcher;
        for (Pattern pattern : latinPrefixPatterns) {
            patternMatcher = pattern.matcher(domainEnd);
            if (patternMatcher.find()) {
                if (portPattern.matcher(patternMatcher.group(2)).matches()) {
                    continue;
                }
                return patternMatcher.group(1);
            }
        }
        return "";
    }
}
