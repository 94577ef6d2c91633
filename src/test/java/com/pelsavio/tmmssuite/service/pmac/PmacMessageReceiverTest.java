package com.pelsavio.tmmssuite.service.pmac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v4.content.*;
import android.util.*;

import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** A fetched survey message (Base64 JSON job result) is saved and notified; the notification opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PmacMessageReceiverTest {

    private Notification deliver(String json, int id) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
        PmacSurvey.reset(app);
        JobResult<String> result = new JobResult<>();
        result.result = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
        Intent intent = new Intent("com.pelsavio.tmmssuite.GetPopupByDeviceRequest.succ");
        intent.addCategory(app.getPackageName());
        intent.putExtra("job_result", result);
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void surveyIsSavedAndNotifiedUnderItsOwnId() {
        Notification n = deliver("{\"NOTIFICATION_ACTION\":\"SURVEY\","
                + "\"URL\":\"https://survey.example/s?SurveyDisplayType=NULL&DelayHours=0\"}",
                PmacMessage.NOTIFICATION_ID_SURVEY);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TrackedLauncher.class.getName(), open.getComponent().getClassName());
        assertEquals("SURVEY", open.getStringExtra(PmacMessage.NOTIFICATION_ACTION));
    }
}
