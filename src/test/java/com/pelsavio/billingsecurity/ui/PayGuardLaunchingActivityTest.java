package com.pelsavio.billingsecurity.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayGuardLaunchingActivityTest {

    /** A device that passed its safety check, offline, so the check finds no issue. */
    private static Context safeDevice() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        AppPrefs.setLastSafetynetTime(System.currentTimeMillis());
        AppPrefs.setLastSafetynetBasicintegrity(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return context;
    }

    /** Runs pay guard's check of the given app and waits until its screen closes. */
    private static PayGuardLaunchingActivity check(String pkg, String label) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PayGuardLaunchingActivity.launch(host, null, pkg, label);
        PayGuardLaunchingActivity check = Robolectric.buildActivity(PayGuardLaunchingActivity.class).setup().get();
        for (int i = 0; i < 100 && !check.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return check;
    }

    @Test
    public void safeCheckWithoutIssuesOpensTheAppAndRecordsIt() throws Exception {
        Context context = safeDevice();

        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.bank.app";
        bank.applicationInfo = new ApplicationInfo();
        bank.applicationInfo.packageName = "com.bank.app";
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(bank);
        ComponentName main = new ComponentName("com.bank.app", "com.bank.app.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        PayGuardLaunchingActivity check = check("com.bank.app", "Bank");

        assertTrue(check.isFinishing());
        Intent opened = shadowOf(check).getNextStartedActivity();
        assertEquals(main, opened.getComponent());
        final ArrayList<AppResult> history = new ArrayList<AppResult>();
        PayGuardDataLayer.getInstance().setHistoryListener(new PayGuardDataLayer.HistoryListener() {
            @Override
            public void onHistoryChanged(ArrayList<AppResult> items) {
                history.addAll(items);
            }
        });
        for (int i = 0; i < 100 && history.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("com.bank.app", history.get(0).getPackageName());
        assertEquals(0, history.get(0).getPuaCount() + history.get(0).getFakeCount());
    }

    @Test
    public void safeCheckOfAnAppWithoutLaunchScreenClosesWithoutCrashing() throws Exception {
        safeDevice();

        PayGuardLaunchingActivity check = check("com.gone.bank", "Gone Bank");

        assertTrue(check.isFinishing());
    }
}
