package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayerTest;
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


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayGuardApprovedListActivityTest {

    private static void drain() throws Exception {
        PayGuardDataLayerTest.drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsApprovedAppsAndRemovesTheCheckedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        PayGuardDataLayerTest.freshDataLayer();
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
