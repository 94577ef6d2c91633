package com.pelsavio.tmmssuite.consumer.license.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {

    @Test
    public void purchaseFlowEndsUnpaid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        // The store stand-in owns nothing: the purchase check stays as a new install has it.
        BillingAgent.init(true, true);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingAgent.launchPurchaseFlow(activity, "premium_yearly", "1");

        assertFalse(AppPrefs.isIapCompleted("subs"));
        assertFalse(BillingAgent.isIapCompleted());
        BillingAgent.dispose();
    }
}
