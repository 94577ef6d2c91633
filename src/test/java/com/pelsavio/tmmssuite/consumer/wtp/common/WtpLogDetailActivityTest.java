package com.pelsavio.tmmssuite.consumer.wtp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WtpLogDetailActivityTest {

    @Test
    public void detailShowsTheBlockAndDeleteRemovesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WtpRepository repo = WtpProvider.getRepository(app);
        long since = System.currentTimeMillis() - 1000;
        List<WtpHistoryEntry> before = history(repo, since, "http://phish.test/");
        assertEquals(1, before.size());

        Intent intent = new Intent(app, WtpLogDetailActivity.class)
                .putExtra("itemid", before.get(0).getHistoryId())
                .putExtra("blockurl", "http://phish.test/")
                .putExtra("risklevel", 2);
        WtpLogDetailActivity activity = Robolectric.buildActivity(WtpLogDetailActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.risk_type_name_2),
                ((TextView) activity.findViewById(R.id.wtp_log_level)).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(10));
        assertTrue(activity.isFinishing());
        int left = 1;
        for (int i = 0; i < 100 && left > 0; i++) {
            Thread.sleep(50);
            left = history(repo, since, null).size();
        }
        assertEquals(0, left);
    }

    private static List<WtpHistoryEntry> history(WtpRepository repo, long since, String url) throws Exception {
        List<List<WtpHistoryEntry>> out = new ArrayList<>();
        Thread t = new Thread(() -> {
            if (url != null) {
                repo.addHistoryEntry(url, "", 0, 0, 2);
            }
            List<WtpHistoryEntry> kept = repo.getHistorySince(since);
            kept.removeIf(e -> e.getPurged() != 0 || !"http://phish.test/".equals(e.getUrl()));
            out.add(kept);
        });
        t.start();
        t.join();
        return out.get(0);
    }
}
