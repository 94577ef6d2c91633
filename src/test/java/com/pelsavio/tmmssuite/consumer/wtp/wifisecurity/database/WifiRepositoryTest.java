package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.AppExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiRepositoryTest {

    @Test
    public void savedCheckIsReadBackAsRecentHistory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiDataBase db = WifiDataBase.getInstance(context);
        WifiRepository repository = new WifiRepository(context, db.getWifiHistoryDao(), AppExecutors.getInstance());
        long now = System.currentTimeMillis();
        List<List<WifiEntry>> read = new java.util.ArrayList<>();
        // Room refuses the main thread, as the app's callers know
        Thread worker = new Thread(() -> {
            repository.saveWifiHistory("old-net", 0, 0, 0, now - 100_000);
            repository.saveWifiHistory("cafe", 1, 2, 3, now);
            read.add(repository.getRecentHistory(now - 1_000));
        });
        worker.start();
        worker.join();

        List<WifiEntry> recent = read.get(0);
        assertEquals(1, recent.size());
        assertEquals("cafe", recent.get(0).getSsid());
    }
}
