package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.pelsavio.billingsecurity.database.PayGuardDataBase;
import com.pelsavio.billingsecurity.database.approved.ApprovedAppRepository;
import com.pelsavio.billingsecurity.database.history.HistoryRepository;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.model.ApprovedApp;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayGuardApprovedListActivityTest {

    private static void drain() throws Exception {
        Field f = PayGuardDataLayer.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(PayGuardDataLayer.getInstance())).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsApprovedAppsAndRemovesTheCheckedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        for (Class<?> c : new Class<?>[]{PayGuardDataBase.class, HistoryRepository.class, ApprovedAppRepository.class, PayGuardDataLayer.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        PayGuardDataLayer.getInstance().addApprovedApp(new ApprovedApp("Bank", "com.bank.app"));
        PayGuardDataLayer.getInstance().addApprovedApp(new ApprovedApp("Shop", "com.shop.app"));

        PayGuardApprovedListActivity activity = Robolectric.buildActivity(PayGuardApprovedListActivity.class).setup().get();
        drain();
        ListView list = (ListView) activity.findViewById(R.id.lv_approved);
        assertEquals(2, list.getAdapter().getCount());

        list.setItemChecked("Bank".equals(list.getAdapter().getItem(0)) ? 0 : 1, true);
        activity.findViewById(R.id.btn_remove_approved).performClick();
        drain();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Shop", list.getAdapter().getItem(0));
    }
}
