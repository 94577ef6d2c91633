package com.pelsavio.tmmssuite.consumer.wtp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
}
