package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayerTest;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The history lists the checks of the last 30 days, newest first, with what each check found. */
@RunWith(RobolectricTestRunner.class)
public class PayGuardHistoryFragmentTest {

    private static AppResult check(String label, int wifiStatus, long time) {
        AppResult result = new AppResult("com.example." + label.toLowerCase(), label);
        result.setPuaCount(wifiStatus);
        result.setTimestamp(time);
        return result;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsTheStoredChecksOfTheLastMonthNewestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, context);
        PayGuardDataLayerTest.freshDataLayer();
        long now = System.currentTimeMillis();
        PayGuardDataLayer.getInstance().addHistoryItem(check("Oldbank", 2, now - 31 * 86400000L));
        PayGuardDataLayer.getInstance().addHistoryItem(check("Bank", 2, now - 60000));
        PayGuardDataLayer.getInstance().addHistoryItem(check("Shop", 0, now));
        // the next start reads them back from the database
        PayGuardDataLayerTest.drain();
        PayGuardDataLayerTest.freshDataLayer();
        PayGuardDataLayer.getInstance().preloadHistory();

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PayGuardHistoryFragment.newInstance(false)).commitNow();
        LinearLayout list = (LinearLayout) host.findViewById(R.id.ll_history_list);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, list.getChildCount());
        assertEquals("Shop", text(list.getChildAt(0), R.id.tv_history_app));
        assertEquals(context.getString(R.string.payguard_history_none_issue), text(list.getChildAt(0), R.id.tv_history_result));
        assertEquals("Bank", text(list.getChildAt(1), R.id.tv_history_app));
        assertEquals(context.getString(R.string.payguard_wifi_issue_title), text(list.getChildAt(1), R.id.tv_history_result));
        assertEquals(View.GONE, host.findViewById(R.id.tv_history_empty).getVisibility());
    }
}
