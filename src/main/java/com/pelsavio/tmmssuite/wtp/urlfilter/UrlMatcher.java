/*
 * Checks a URL against the compiled patterns that BwListStore holds for one list type and reports
 * whether any of them matches.
 */
package com.pelsavio.tmmssuite.wtp.urlfilter;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.List;

public class UrlMatcher {
    private static UrlMatcher instance;
    private BwListStore store = null;

    private UrlMatcher() {
        store = BwListStore.getInstance();
    }

    public synchronized static UrlMatcher getInstance() {
        if (instance == null) {
            instance = new UrlMatcher();
        }
        return instance;
    }

    public synchronized boolean matchesPattern(int type, String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        // The URL is split as given, with no scheme stripped, so a URL starting with a scheme gets
        // "http:" or "https:" as its domain part.
        String[] parts = UrlPatternCompiler.splitDomainPath(url);
        List<UrlPatternCompiler.UrlPattern> patterns = store.getList(type);
        for (UrlPatternCompiler.UrlPattern pattern : patterns) {
            if (pattern.domain.matcher(parts[0]).matches()
                    && pattern.path.matcher(parts[1]).matches()) {
                Logger.debug("match type " + type + " for pattern " + pattern);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean matchesEither(int type, String url1, String url2) {
        // Checks the second URL only when the first does not match.
        return matchesPattern(type, url1) || matchesPattern(type, url2);
    }
}
