package com.pelsavio.tmmssuite.wtp.urlcheck;

import com.pelsavio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A URL rated through WtpUrlCheckHelper, the native libtmwtp and the stand-in server's rating table. */
@RunWith(RobolectricTestRunner.class)
public class WtpUrlRatingTest {

    @Test
    public void urlIsRatedFromTheServerTable() {
        StandInServer server = StandInServer.get();
        server.rateUrl("bad.example/login", 76, 20, 3);
        UrlCheckResult rated = new UrlCheckResult();
        assertTrue(WtpUrlCheckHelper.checkUrl("https://Bad.example:443/login?x=1", 443, rated, "/wrs/rate?locale=en-US", 5000));
        assertEquals(76, rated.category);
        assertEquals(20, rated.score);
        assertEquals(3, rated.risk);
        StandInServer.Request mine = null;
        for (StandInServer.Request r : server.received("/wrs/rate")) {
            if ("bad.example".equalsIgnoreCase(r.param("host"))) {
                mine = r;
            }
        }
        assertEquals("/login?x=1", mine.param("path"));

        UrlCheckResult unknown = new UrlCheckResult();
        assertTrue(WtpUrlCheckHelper.checkUrl("http://unrated.example/", 80, unknown, "/wrs/rate?locale=en-US", 5000));
        assertTrue(unknown.isScore71());
    }

    @Test
    public void siteOnATopLevelDomainNamedLikeAFileTypeIsRated() {
        StandInServer.get().rateUrl("shop.example.com.au", 76, 20, 3);
        UrlCheckResult rated = new UrlCheckResult();
        assertTrue(WtpUrlCheckHelper.checkUrl("https://shop.example.com.au/", 443, rated, "/wrs/rate?locale=en-US", 5000));
        assertEquals(20, rated.score);
    }
}
