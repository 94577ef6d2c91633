package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.content.Context;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.ext.wtp.action.RegisterWtpAction;
import com.pelsavio.tmmssuite.wtp.cache.BwListCache;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a browser URL goes through: parsing, the lists, the rating and the level thresholds. */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckRulesTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, context);
        server = StandInServer.get();
        new RegisterWtpAction().execute();
        WtpSettings.getInstance().setWrsStatus(true);
        WtpSettings.getInstance().set(WtpSettings.wrsLevel, 1);
        WtpSettings.getInstance().set(WtpSettings.pcStatus, false);
    }

    private UrlCheckResult check(String url) {
        UrlCheckResult result = new UrlCheckResult();
        UrlChecker2.getInstance().checkUrl(UrlChecker2.parseUrl(url), result, true, "com.android.chrome", 5000, false, true, false);
        return result;
    }

    @Test
    public void parseUrlKeepsAnExplicitPortAndDropsTheScheme() {
        ParsedUrl withPort = UrlChecker2.parseUrl("https://shop.example:8443/cart?id=1");
        assertTrue(withPort.includePort);
        assertEquals(8443, withPort.port);
        assertEquals("shop.example/cart", withPort.url);
        ParsedUrl plain = UrlChecker2.parseUrl("http://news.example/today");
        assertFalse(plain.includePort);
        assertEquals(80, plain.port);
        assertEquals("news.example/today", plain.host);
    }

    @Test
    public void dangerousRatingIsBlockedAndSafeRatingPasses() {
        server.rateUrl("phish.example", 76, 20, 3);
        server.rateUrl("fine.example", 20, 90, 0);
        UrlCheckResult bad = check("http://phish.example/login");
        assertTrue(bad.isWrsBlocked());
        assertEquals(0, bad.blockType);
        assertFalse(check("http://fine.example/").isBlocked());
    }

    @Test
    public void levelDecidesWhichScoresAreBlocked() {
        server.rateUrl("grey.example", 20, 65, 2);
        assertFalse(check("http://grey.example/").isBlocked());
        WtpSettings.getInstance().set(WtpSettings.wrsLevel, 2);
        assertTrue(check("http://grey.example/").isBlocked());
    }

    @Test
    public void blockListBlocksWithoutAskingAndApprovedListWins() throws Exception {
        // the start-up preload reads the stored lists off the main thread, as Room requires
        Thread preload = new Thread(() -> BwListCache.preload(context));
        preload.start();
        preload.join();
        WtpProvider.getRepository(context).addBwListEntry("listed.example/*", "listed", 2);
        UrlCheckResult listed = check("http://listed.example/a");
        assertEquals(2, listed.blockType);
        assertTrue(server.received("/wrs/rate").stream().noneMatch(r -> "listed.example".equals(r.param("host"))));

        server.rateUrl("trusted.example", 76, 10, 3);
        WtpProvider.getRepository(context).addBwListEntry("trusted.example/*", "t", 0);
        WtpProvider.getRepository(context).addBwListEntry("trusted.example/*", "t", 1);
        assertFalse(check("http://trusted.example/x").isBlocked());
    }

    @Test
    public void parentalFilterBlocksTheLevelsCategories() {
        WtpSettings.getInstance().set(WtpSettings.pcStatus, true);
        WtpSettings.getInstance().set(WtpSettings.pcLevel, 0);
        server.rateUrl("casino.example", 3, 90, 0);
        UrlCheckResult result = check("http://casino.example/");
        assertEquals(1, result.blockType);
        assertTrue(result.isPcBlocked());
    }
}
