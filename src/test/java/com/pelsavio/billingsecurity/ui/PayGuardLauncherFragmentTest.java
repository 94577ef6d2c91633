package com.pelsavio.billingsecurity.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.billingsecurity.launcher.PayGuardPreferences;
import com.pelsavio.billingsecurity.payguard.PayGuardAlertManagerTest;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Behind the licence check: the protected apps in finance, shopping and other lists. */
@RunWith(RobolectricTestRunner.class)
public class PayGuardLauncherFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(StandInServer server, String pkg, String label, String category) throws Exception {
        String fingerprint = PayGuardAlertManagerTest.install(app, pkg, Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
        if (category != null) {
            server.setReputation(fingerprint, null, 0, 0);
            server.setCategory(fingerprint, category);
        }
    }

    @Test
    public void appsAreListedByTheCategoryTheReputationServiceGivesAndOpenThroughTheSafeLaunch() throws Exception {
        AppContextProvider.set(AppContextHolder.application, app);
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        for (Class<?> c : new Class<?>[]{BillingAppHelper.class, PayGuardPreferences.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        install(server, "com.example.lzbank", "Zeta Bank", "12007");
        install(server, "com.example.labank", "Alpha Bank", "12007");
        install(server, "com.example.lshop", "Shop Mall", "12019");
        install(server, "com.example.lnotes", "Notes", null);
        // added by the user to the other list
        PayGuardPreferences.getInstance().saveOthersApps(new HashSet<String>(Collections.singleton("com.example.lnotes")));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new PayGuardLauncherFragment()).commitNow();
        ViewGroup lists = (ViewGroup) ((ViewGroup) host.findViewById(R.id.scroll_launcher_content)).getChildAt(0);
        for (int i = 0; i < 200 && lists.getChildCount() < 7; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < lists.getChildCount(); i++) {
            shown.add(((TextView) lists.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList(app.getString(R.string.payguard_list_finance), "Alpha Bank", "Zeta Bank",
                app.getString(R.string.payguard_list_shopping), "Shop Mall", app.getString(R.string.payguard_list_other), "Notes"), shown);
        lists.getChildAt(1).performClick();
        assertEquals(PayGuardLaunchingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
