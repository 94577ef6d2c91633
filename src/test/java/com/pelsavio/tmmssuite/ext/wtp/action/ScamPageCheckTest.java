package com.pelsavio.tmmssuite.ext.wtp.action;

import android.content.Context;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An untested page is fetched with jsoup and its text matched against the shipped scam patterns. */
@RunWith(RobolectricTestRunner.class)
public class ScamPageCheckTest {
    @Test
    public void scamPageMatchesAndOrdinaryPageDoesNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, context);
        ScamPatternUpdater.init(context);
        assertEquals("1.0.1001", ScamPatternManager.getVersion());

        StandInServer server = StandInServer.get();
        server.route("/scam", req -> StandInServer.Reply.ok("<html><head><script>var x = 1;</script></head><body>"
                + "<h1>Congratulations!</h1><p>You have been selected as a lucky winner of our prize.</p>"
                + "<p>Answer three questions and enter your card details to pay only the shipping fee and claim your reward today</p>"
                + "</body></html>"));
        server.route("/recipes", req -> StandInServer.Reply.ok("<html><body><h1>Tomato soup</h1>"
                + "<p>Cut the tomatoes, add salt and simmer for twenty minutes.</p></body></html>"));
        WebCrawler.initUserAgent();

        String scamText = WebCrawler.htmlToText(new WebCrawler(server.baseUrl() + "/scam").fetchPage().outerHtml());
        assertFalse(scamText.contains("var x"));
        ScamPatternManager.ScamMatchResult scam = ScamPatternManager.match(scamText);
        assertTrue(scam.isMatched());
        assertEquals("FakePrize", scam.getName());
        assertTrue(server.received("/scam").get(0).headers.toString().contains("Android 9"));

        String plain = WebCrawler.htmlToText(new WebCrawler(server.baseUrl() + "/recipes").fetchPage().outerHtml());
        assertFalse(ScamPatternManager.match(plain).isMatched());
    }

    @Test
    public void newerDownloadedPatternIsNotReplacedByTheBuiltInOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, context);
        java.io.File dir = new java.io.File(context.getApplicationInfo().dataDir, "Library/scam_pattern");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "version.txt").toPath(), "1.0.10000".getBytes("UTF-8"));

        ScamPatternUpdater.init(context);

        assertEquals("1.0.10000", ScamPatternUpdater.getCurrentVersion());
    }
}
