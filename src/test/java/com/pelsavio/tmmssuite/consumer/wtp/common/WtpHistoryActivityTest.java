package com.pelsavio.tmmssuite.consumer.wtp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WtpHistoryActivityTest {

    @Test
    public void blockedSiteIsListedAndOpensItsDetail() throws Exception {
        Thread t = new Thread(() -> WtpProvider.getRepository(RuntimeEnvironment.getApplication())
                .addHistoryEntry("http://evil.test/x", "", 0, 0, 3));
        t.start();
        t.join();

        WtpHistoryActivity activity = Robolectric.buildActivity(WtpHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        assertEquals("http://evil.test/x",
                ((TextView) list.getChildAt(0).findViewById(R.id.base_tv_21)).getText().toString());

        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(WtpLogDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://evil.test/x", detail.getStringExtra("blockurl"));
        assertEquals(3, detail.getIntExtra("risklevel", -1));
    }

    @Test
    public void siteUnselectedAfterTheListRefreshesOpensItsDetailOnTheNextTap() throws Exception {
        addHistory("http://first.test/");
        WtpHistoryActivity activity = Robolectric.buildActivity(WtpHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        row(list, "http://first.test/").performLongClick();

        // a new block arrives and the list reloads with fresh entries
        addHistory("http://second.test/");
        row(list, "http://second.test/");
        row(list, "http://first.test/").performClick(); // unselects the only selected row
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(list, "http://first.test/").performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals("http://first.test/", detail.getStringExtra("blockurl"));
    }

    private static void addHistory(String url) throws Exception {
        Thread t = new Thread(() -> WtpProvider.getRepository(RuntimeEnvironment.getApplication())
                .addHistoryEntry(url, "", 0, 0, 3));
        t.start();
        t.join();
    }

    private static View row(RecyclerView list, String url) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (url.equals(((TextView) row.findViewById(R.id.base_tv_21)).getText().toString())) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row for " + url);
    }
}
