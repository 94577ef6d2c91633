package com.pelsavio.tmmssuite.consumer.license.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmssuite.consumer.createaccount.ui.SetUpAccountDialog;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A store purchase made without an account waits for one and asks the user to set it up. */
@RunWith(RobolectricTestRunner.class)
public class BillingReceiverTest {

    @Test
    public void purchaseWithoutAccountAsksForAccountSetup() throws Exception {
        AccountTestSupport.reset(true);
        Application app = RuntimeEnvironment.getApplication();
        // As the application registers it.
        IntentFilter filter = new IntentFilter("com.pelsavio.tmmssuite.IAPUnCompleted");
        filter.addCategory(app.getPackageName());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BillingReceiver(), filter);

        LicenseFacade.invokeAdapter(app, "A-premium_yearly", "GPA.1234", 1, "premium_yearly", "1", "{}");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PreferenceHelper.getInstance(app).isSetupAccountCompleted());
        assertEquals("GPA.1234", PreferenceHelper.getInstance(app).getPurchaseTransactionID());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(SetUpAccountDialog.class.getName(),
                shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
