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

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {

    @Test
    public void purchaseFlowEndsUnpaid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        // The store key asset is not in the build; the store stand-in does not read the key.
        Field key = BillingAgent.class.getDeclaredField("publicKey");
        key.setAccessible(true);
        key.set(null, "store-key");

        BillingAgent.init(true, true);
        assertTrue(AppPrefs.isIapCompleted("subs"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingAgent.launchPurchaseFlow(activity, "premium_yearly", "1");

        assertFalse(AppPrefs.isIapCompleted("subs"));
        assertFalse(BillingAgent.isIapCompleted());
        BillingAgent.dispose();
    }
}
