/*
 * Decides whether a URL is blocked by combining exception and blacklist rules from UrlMatcher, the
 * UrlCache, a server lookup through WtpUrlCheckHelper and the ParentControlChecker policy.
 * parseUrl turns a raw URL into the key and port form the cache uses. checkUrl tries the rules
 * first, the cache second and the server last, and stores server answers in the cache. lookupUrl
 * runs the same rules and cache read without any server call. Verdicts are written into the
 * caller's UrlCheckResult, and blockType is reset to −1 whenever the outcome is not blocked.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.WtpSettingKeys;
import com.pelsavio.tmmssuite.wtp.urlfilter.ParentControlChecker;
import com.pelsavio.tmmssuite.wtp.urlfilter.UrlMatcher;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class UrlChecker2 {
    protected UrlCache urlCache = null;
    protected ParentControlChecker exceptionPolicy = null;
    protected UrlMatcher exceptionRules = UrlMatcher.getInstance();
    private  WtpSettings prefs = WtpSettings.getInstance();

    // singleton
    private static UrlChecker2 instance = null;

    public static synchronized UrlChecker2 getInstance() {
        if (instance == null) {
            instance = new UrlChecker2();
        }
        return instance;
    }

    private UrlChecker2() {
        urlCache = new UrlCache();
        exceptionPolicy = new ParentControlChecker();
    }

    // Case-insensitive prefix check.
    private static boolean startsWithIgnoreCase(String value, String startsWith){
        return value.toLowerCase(Locale.ENGLISH).startsWith(startsWith.toLowerCase());
    }

    public static ParsedUrl parseUrl(String url) {
        ParsedUrl result = new ParsedUrl();

        result.url = url;
        result.host = url;
        try {
            URL javaUrl = new java.net.URL(url);
            if (startsWithIgnoreCase(result.host, "http://")) {
                result.host = result.host.substring(7);
            }else if(startsWithIgnoreCase(result.host, "https://")){
                result.host = result.host.substring(8);
            }

            result.port = javaUrl.getPort();
            if (result.port == -1) {
                result.port = javaUrl.getDefaultPort();
                // This fallback applies only to protocols that have no default port.
                if (result.port == -1) {
                    if (startsWithIgnoreCase(url, "https://")) {
                        result.port = 443;
                    } else {
                        result.port = 80;
                    }
                }
                result.includePort = false;
            } else {
                result.url = javaUrl.getHost() + javaUrl.getPath();
                result.includePort = true;
            }
            if(startsWithIgnoreCase(result.url, "http://")){
                result.url = result.url.substring(7);
            }else if(startsWithIgnoreCase(result.url, "https://")){
                result.url = result.url.substring(8);
            }
        }catch(MalformedURLException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true only when the host is in both exception lists. A blacklist match instead sets
     * blockType and returns false, so callers read blockType for the outcome. A list-3 match
     * returns before list 2 is consulted.
     */
    private boolean checkExceptions(String host, UrlCheckResult result, String pkgName) {
        // If we have no host, leave
        if (result == null || TextUtils.isEmpty(host)) {
            return false;
        }

        if (exceptionRules.matchesEither(1, host, pkgName)) {
            result.pcException = true;
            Logger.debug("PC exception: " + host);
        }
        if (exceptionRules.matchesEither(0, host, pkgName)) {
            result.wrsException = true;
            Logger.debug("WRS exception: " + host);
        }

        if (result.pcException && result.wrsException) {
            return true;
        }

        // Each blacklist is checked only when its feature is on and the host is not excepted for
        // it.
        if (prefs.get(WtpSettings.pcStatus) && !result.pcException) {
            if (exceptionRules.matchesEither(3, host, pkgName)) {
                result.blockType = 3;
                Logger.debug("PC blacklist: " + host);
                return false;
            }
        }

        if (prefs.isWrsStatus() && !result.wrsException) {
            if (exceptionRules.matchesEither(2, host, pkgName)) {
                result.blockType = 2;
            }
        }

        return false;
    }

    public void lookupUrl(String url, UrlCheckResult result, int port, boolean pcEnabled) {
        result.blockType = -1;
        result.pcException = false;
        result.wrsException = false;
        // The whole URL string is matched as the host, with no package name.
        if (checkExceptions(url, result, null)) {
            result.blockType = -1;
            return;
        }
        // read-only cache lookup
        urlCache.get(url, port, true, result);
        // The cache read above always requests port inclusion, so any port other than 80 is
        // appended to the key. The policy verdict is final: false clears blockType even when a
        // blacklist rule set it.
        if (!exceptionPolicy.check(result, pcEnabled)) {
            result.blockType = -1;
        }
    }

    public boolean checkUrl(ParsedUrl url, UrlCheckResult result, boolean httpsReq, String pkgName, int timeout, boolean useCache, boolean isWrsReady, boolean pcEnabled) {
        if (url == null || !url.isValid() || result == null) {
            Logger.error("In checkUrl, parameter error");
            return false;
        }

        // This fixed demo URL returns a canned blocked result before any rule or cache check.
        if(!TextUtils.isEmpty(url.url) && url.url.contains("vendor.example/app-c/FeatureDemo")){
            Logger.info("feature demo test url:" + url.url);
            result.blockType = 0;
            result.risk = 1;
            result.score = 49;
            result.category = 49;
            return true;
        }
        if (checkExceptions(url.host, result, pkgName)) {
            Logger.info("In checkUrl, Both exception list contains the Url" + url.host);
            return false;
        }

        // Blacklist hits return blocked without consulting the cache or the server.
        if (result.blockType == 3) {
            Logger.debug(url.host + "in black list of PC");
            return true;
        } else if (result.blockType == 2) {
            Logger.debug(url.host + "in black list of WRS");
            return true;
        }

        boolean hit = false;
        // A cache hit skips the server even when isWrsReady is true.
        if (useCache && urlCache.get(url.url, url.port, url.includePort, result)) {
            Logger.debug(url.url + ", port: " + url.port + " is in cache, " + result);

            // if there's cache, performs exception policy check immediately.
            hit = exceptionPolicy.check(result, pcEnabled);
        } else if (isWrsReady) {
            ServerUrlFunction serverFunc = AppContextProvider
                    .get(WtpSettingKeys.serverUrlFunctionKey);
            // Only a successful server check is cached, and it is cached before the policy check,
            // so allowed and blocked results are both stored.
            if (WtpUrlCheckHelper.checkUrl(url.url, url.port, result,
                    serverFunc.getWrsUrl(httpsReq), timeout)) {
                urlCache.put(url.url, url.port, url.includePort, result);
                hit = exceptionPolicy.check(result, pcEnabled);
                if (hit) {
                    Logger.debug(url.url + " is blocked, from server " + result);
                }
            }
        }

        // Every not-hit path, including a cache miss with isWrsReady false or a failed server
        // call, ends with blockType −1.
        if (!hit) {
            result.blockType = -1;
        }
        return hit;
    }

    public boolean checkUrlDefault(ParsedUrl url, UrlCheckResult result, boolean httpsReq, String pkgName, boolean pcEnabled) {
        // Uses a timeout of 5000, the cache enabled and the server assumed ready.
        return checkUrl(url, result, httpsReq, pkgName, 5000, true, true, pcEnabled);
    }
}
