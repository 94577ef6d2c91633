package com.pelsavio.mpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.mpa.db.DatabaseHelper;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.consumer.MpaHelper;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MpaUploadTest {

    @Test
    public void collectedReportIsCachedThenUploadedToTheFeedbackRoute() throws Exception {
        for (Class<?> c : new Class<?>[]{MpaClient.class, com.pelsavio.mpa.datacollect.DataCollector.class,
                com.pelsavio.mpa.feedback.DefaultFeedbackManager.class, DatabaseHelper.class, RecordIndex.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInServer server = StandInServer.get();
        int before = server.received("/upload/feedback").size();
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.init(context);
        AppPrefs.setMpaNormal(true);
        AppPrefs.setHelpImproveTmms(true);
        MpaHelper.enabled = true;
        MpaHelper.startMpa(context);

        // The service runs on its own thread in the app; the package size answers come through
        // the main looper, which the test turns meanwhile.
        final Intent collect = new Intent(context, MpaIntentService.class).putExtra("task", "data_collect");
        final MpaIntentService service = Robolectric.buildService(MpaIntentService.class, collect).create().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(collect);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(50);
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        for (int i = 0; i < 100 && DatabaseUtils.queryNumEntries(db, "FeebackData") == 0; i++) {
            Thread.sleep(100);
        }

        Intent upload = new Intent(context, MpaIntentService.class).putExtra("task", "data_feedback");
        Robolectric.buildService(MpaIntentService.class, upload).create().get().onHandleIntent(upload);

        List<StandInServer.Request> uploads = server.received("/upload/feedback");
        assertEquals(before + 1, uploads.size());
        assertTrue(uploads.get(uploads.size() - 1).body.contains("platinum_report"));
    }
}
