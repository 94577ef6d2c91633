package com.pelsavio.billingsecurity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.MainClickListener;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayGuardActivityTest {

    @Test
    public void withoutALicencePayGuardOpensTheRenewalPrompt() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);

        // the dashboard's pay guard card
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        new MainClickListener(dashboard, 24).onClick(null);
        Intent card = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PayGuardActivity.class.getName(), card.getComponent().getClassName());
        PayGuardActivity payGuard = Robolectric.buildActivity(PayGuardActivity.class, card).setup().get();
        assertTrue(payGuard.isFinishing());
        Intent prompt = shadowOf(payGuard).getNextStartedActivity();
        assertEquals(BillingExpiredAlertActivity.class.getName(), prompt.getComponent().getClassName());

        BillingExpiredAlertActivity expired = Robolectric.buildActivity(BillingExpiredAlertActivity.class, prompt).setup().get();
        expired.findViewById(com.pelsavio.tmmspersonal.apac.R.id.btn_buy).performClick();
        assertEquals(ExtendProtection.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
    }
}
