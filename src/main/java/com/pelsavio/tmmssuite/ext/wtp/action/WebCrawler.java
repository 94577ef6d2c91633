/*
 * Fetches a page with jsoup on a shared pool of five threads and reduces its HTML to plain text.
 * The text is scored with ScamPatternManager, and the outcome is logged to FirebaseEventTracker.
 * When remote config enables scam blocking, a pattern matches and a browser package is known, the
 * check result is rewritten as a scam block and passed to UrlBlockNotifier and
 * BlockedUrlAction.showBlockPage. initUserAgent builds the user agent string once, and each fetch
 * applies it when it is set.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.consumer.wtp.common.UrlBlockNotifier;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebCrawler {
    /**
     * Shared by every crawl; at most five pages are fetched at once and the rest wait in the
     * queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Null until initUserAgent succeeds; until then fetchPage leaves jsoup's default agent in
     * place.
     */
    private static String userAgent = null;
    private final static Object userAgentLock = new Object();

    private static HashSet<String> seenUrls = new HashSet<String>();
    /**
     * Compiled on the first htmlToText call and reused afterwards.
     */
    private static Pattern scriptPattern = null;
    private static Pattern stylePattern = null;
    private static Pattern tagPattern = null;

    private String url = null;
    private org.jsoup.Connection connection = null;

    /**
     * Only prepares the jsoup connection; nothing is fetched until fetchPage.
     */
    public WebCrawler(String url) {
        this.url = url;
        this.connection = org.jsoup.Jsoup.connect(url);
    }

    /**
     * Builds the agent string once under the lock from a fixed WebView-style template with this
     * device's model inserted; later calls find it set and do nothing.
     */
    public static void initUserAgent() {
        synchronized (userAgentLock) {
            if (userAgent == null) {
                try {
                    Context ctx = AppContextProvider.get(AppContextHolder.app);
                    StringBuffer agent = new StringBuffer("Mozilla/5.0 (Linux; Android 9; ");
                    agent.append(Build.MODEL);
                    agent.append(" Build/PQ2A.190405.003; wv)");
                    agent.append(" AppleWebKit/537.36 (KHTML, like Gecko)");
                    agent.append(" Version/4.0 Chrome/74.0.3729.157 Mobile Safari/537.36");
                    userAgent = agent.toString();
                    Logger.debug("Crawler", "UserAgent:" + agent.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty URL is ignored. Otherwise the check is queued with doCheck set, and the method
     * returns before any network work.
     */
    public static void crawl(String browserPkgName, String url, UrlCheckResult entry, boolean isChrome, boolean isSamsungS4) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Logger.debug("Crawler", "Crawling " + url);


        WebCrawler crawler = new WebCrawler(url);
        crawler.checkPage(true, browserPkgName, entry, isChrome, isSamsungS4);
    }

    /**
     * Removes script blocks with their contents, then style blocks, then all remaining tags. For
     * example, "<p>Hi <script>x()</script>there</p>" becomes "<p>Hi there</p>" and then "Hi
     * there". Stripping tags first would leave script bodies behind as text. Any exception yields
     * an empty string.
     */
    public static String htmlToText(String inputString) {
        String htmlStr = "";
        try {
            // The lock covers only the lazy compile; the compiled Patterns are then shared across
            // pool threads, and each call makes its own Matcher.
            synchronized ("<[^>]+>") {
                if (scriptPattern == null) {
                    scriptPattern = Pattern.compile("<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>", Pattern.CASE_INSENSITIVE);
                }
                if (stylePattern == null) {
                    stylePattern = Pattern.compile("<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>", Pattern.CASE_INSENSITIVE);
                }
                if (tagPattern == null) {
                    tagPattern = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
                }
            }

            htmlStr = inputString;
            Matcher matcher = scriptPattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll("");
            matcher = stylePattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll("");
            matcher = tagPattern.matcher(htmlStr);
            htmlStr = matcher.replaceAll("");
        } catch (Exception e) {
            Logger.error("Crawler", "Html2Text: " + e.getMessage());
            htmlStr = "";
        }

        // Collapses runs of spaces only, not tabs, then drops lines that are empty or
        // whitespace-only.
        return htmlStr.replaceAll("[ ]+", " ").replaceAll("(?m)^\\s*$(\\n|\\r\\n)", "");
    }

    public WebCrawler withUserAgent(String userAgent) {
        this.connection.userAgent(userAgent);
        return this;
    }

    /**
     * Queues the fetch and scan. A null page or a false doCheck ends the task without logging, and
     * any exception is printed and ends it.
     */
    public void checkPage(final boolean doCheck, final String browserPkgName, final UrlCheckResult entry, final boolean isChrome, final boolean isSamsungS4) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    org.jsoup.nodes.Document doc = fetchPage();

                    if (doc != null && doCheck) {
                        String bodyText = WebCrawler.htmlToText(doc.outerHtml());
                        ScamPatternManager.ScamMatchResult scamMatched = ScamPatternManager.match(bodyText);
                        Logger.debug("Crawler", "url: " + url  + ", scamMatched: " + scamMatched);
                        Context ctx = AppContextProvider.get(AppContextHolder.app);

                        FirebaseEventTracker.getInstance(ctx)
                            .logUntestedUrl(url, scamMatched.isMatched(), ScamPatternManager.getVersion(),
                                scamMatched.getIndex(), scamMatched.getName(), scamMatched.getRate());

                        // Blocking needs the remote switch, a match and a non-empty browser
                        // package. The passed entry is changed in place, and blockType 0 sends it
                        // through the WRS branch of the block-page builder with risk 2 as the
                        // rating index.
                        if (RemoteConfigManager.isWtpScamBlockEnabled() && scamMatched.isMatched() && !TextUtils.isEmpty(browserPkgName)) {
                            entry.category = 94; // scam
                            entry.risk = 2;
                            entry.blockType = 0; // by wrs

                            UrlBlockNotifier.handleUrlBlock(ctx, false, browserPkgName, url, entry);
                            BlockedUrlAction.showBlockPage(url, entry, ctx, isChrome, isSamsungS4, browserPkgName);
                            return;
                        }

                    } else {
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Applies the shared agent if one is set, then performs a blocking GET. It returns null on an
     * unknown host, which is logged, or on any other failure, which is printed.
     */
    public org.jsoup.nodes.Document fetchPage() {
        try {
            if (!TextUtils.isEmpty(WebCrawler.userAgent)) {
                this.withUserAgent(WebCrawler.userAgent);
            }
            return this.connection.get();
        } catch (UnknownHostException e) {
            Logger.error("Crawler", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
