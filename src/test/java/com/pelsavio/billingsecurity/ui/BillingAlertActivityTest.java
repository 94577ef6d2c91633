package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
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

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingAlertActivityTest {

    private static void enableClicks() throws Exception {
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    @Test
    public void malwareAlertNamesTheAppAndOffersItsUninstall() throws Exception {
        enableClicks();
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.bad.bank";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = "com.bad.bank";
        bad.applicationInfo.nonLocalizedLabel = "Bad Bank";
        shadowOf(context.getPackageManager()).installPackage(bad);

        Intent alert = new Intent(context, BillingAlertActivity.class)
                .setAction("com.pelsavio.tmmssuite.action.BillingSecurity_scan_malware")
                .putExtra("key_pkg_name", "com.bad.bank");
        BillingAlertActivity activity = Robolectric.buildActivity(BillingAlertActivity.class, alert).setup().get();

        assertEquals(context.getString(R.string.payguard_malware_app_title),
                ((TextView) activity.findViewById(R.id.tv_wifi_alert_title)).getText().toString());
        assertEquals(context.getString(R.string.fake_app_name, "Bad Bank"),
                ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        activity.findViewById(R.id.btn_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.bad.bank", uninstall.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appAlertAfterADeviceAlertShowsTheUninstallButtonAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        Intent device = new Intent(context, BillingAlertActivity.class)
                .setAction("com.pelsavio.tmmssuite.action.BillingSecurity_device_unsafe");
        ActivityController<BillingAlertActivity> controller = Robolectric.buildActivity(BillingAlertActivity.class, device).setup();

        controller.newIntent(new Intent(context, BillingAlertActivity.class)
                .setAction("com.pelsavio.tmmssuite.action.BillingSecurity_scan_fake")
                .putExtra("key_pkg_name", "com.bad.bank"));

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btn_open).getVisibility());
    }
}
