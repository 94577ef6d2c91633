package com.pelsavio.tmmssuite.wtp.browseroper;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.ReadOnlyProvider;
import com.pelsavio.tmmssuite.consumer.wtp.startup.WtpStartup;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A URL the browser shows, as the accessibility handler hands it on: rated through the stand-in
 * server, a dangerous one opens the block page in the browser and lands in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeSurfingTest {

    /** The pages saved in Chrome Beta, newest first. */
    public static class ChromeBetaBookmarks extends ReadOnlyProvider {
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { "url", "date" });
            for (Object[] row : rows) {
                c.addRow(row);
            }
            return c;
        }
    }

    private static Intent waitForStart(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void dangerousUrlOpensTheBlockPageAndSafeUrlPasses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        AppContextProvider.set(AppContextHolder.context, app);
        StandInServer server = StandInServer.get();
        WtpSettings.getInstance().setWrsStatus(true);
        server.rateUrl("malware.example", 76, 15, 3);
        server.rateUrl("news.example", 20, 90, 0);

        // What MainService runs at start: the browser module with its actions.
        new WtpStartup().init();
        BrowserHistoryChecker checker = BrowserHistoryChecker.getInstance();

        checker.sendUrlMessage(BrowserHistoryChecker.MessageType.MSG_CHECK_URL_1FOR1, "http://news.example/today", "com.android.chrome");
        checker.sendUrlMessage(BrowserHistoryChecker.MessageType.MSG_CHECK_URL_1FOR1, "http://malware.example/get", "com.android.chrome");
        Intent blockPage = waitForStart(app);
        assertNotNull(blockPage);
        assertEquals(Intent.ACTION_VIEW, blockPage.getAction());
        String page = blockPage.getDataString();
        assertTrue(page, page.contains("Address=malware.example%2Fget"));
        assertTrue(page, page.contains("BlockedType=WRS"));
        assertNull(shadowOf(app).getNextStartedActivity());

        List<List<WtpHistoryEntry>> read = new ArrayList<>();
        Thread reader = new Thread(() -> read.add(WtpProvider.getRepository(app).getHistorySince(start)));
        reader.start();
        reader.join();
        assertEquals(1, read.get(0).size());
        assertEquals("malware.example/get", read.get(0).get(0).getUrl());
    }

    @Test
    public void aNewDangerousPageIsBlockedAfterAnEarlierBlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        WtpSettings.getInstance().setWrsStatus(true);
        StandInServer.get().rateUrl("bad.example", 76, 15, 3);
        StandInServer.get().rateUrl("trap.example", 76, 15, 3);
        new WtpStartup().init();
        Robolectric.setupContentProvider(ChromeBetaBookmarks.class, "com.chrome.beta.browser");
        BrowserHistoryChecker checker = BrowserHistoryChecker.getInstance();
        long now = System.currentTimeMillis();

        ChromeBetaBookmarks.rows.add(new Object[] { "http://bad.example/one", now - 60000 });
        checker.sendWhat(BrowserHistoryChecker.MessageType.MSG_SCAN_HISTORY_CHROME_BETA);
        String page = waitForStart(app).getDataString();
        assertTrue(page, page.contains("Address=bad.example%2Fone"));

        ChromeBetaBookmarks.rows.add(0, new Object[] { "http://trap.example/two", now });
        checker.sendWhat(BrowserHistoryChecker.MessageType.MSG_SCAN_HISTORY_CHROME_BETA);
        Intent blockPage = waitForStart(app);
        assertNotNull(blockPage);
        assertTrue(blockPage.getDataString(), blockPage.getDataString().contains("Address=trap.example%2Ftwo"));
    }
}
