package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PayGuardResultActivityTest {

    private static String deviceText(PayGuardResultActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_result_device)).getText().toString();
    }

    @Test
    public void resultPageReportsTheLastDeviceCheck() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        AppPrefs.setLastSafetynetBasicintegrity(false);

        ActivityController<PayGuardResultActivity> page = Robolectric.buildActivity(PayGuardResultActivity.class).setup();
        assertEquals(context.getString(R.string.payguard_device_issue_title), deviceText(page.get()));

        AppPrefs.setLastSafetynetBasicintegrity(true);
        page.pause().resume();
        assertEquals(context.getString(R.string.payguard_result_ok), deviceText(page.get()));
    }
}
