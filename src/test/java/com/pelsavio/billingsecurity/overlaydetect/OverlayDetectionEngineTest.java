package com.pelsavio.billingsecurity.overlaydetect;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.pelsavio.billingsecurity.payguard.PayGuardAlertManager;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayDetectionEngineTest {

    @Test
    public void unknownWindowOverABankAppIsAlertedAndStoppedByPackage() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        PackageInfo evil = new PackageInfo();
        evil.packageName = "com.evil.app";
        evil.applicationInfo = new ApplicationInfo();
        evil.applicationInfo.packageName = "com.evil.app";
        evil.applicationInfo.nonLocalizedLabel = "Evil Overlay";
        shadowOf(context.getPackageManager()).installPackage(evil);

        OverlayDetectionEngine engine = new OverlayDetectionEngine(context);
        OverlayDetectionEngine.monitoredPackages = new HashSet<String>(Arrays.asList("com.bank.app"));
        OverlayDetectionEngine.unknownPackages = new HashSet<String>(Arrays.asList("com.evil.app"));
        PayGuardAlertManager.foregroundPackage = "com.bank.app";
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.evil.app");
        engine.handleEvent(event);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = org.robolectric.shadow.api.Shadow.extract(wm);
        List<View> views = shadowWm.getViews();
        // getViews() returns a copy: the alert is added once the engine's worker posts it
        for (int i = 0; i < 100 && views.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            views = shadowWm.getViews();
        }
        assertEquals(1, views.size());
        views.get(0).findViewById(R.id.btn_realtime_remove).performClick();

        Intent stop = shadowOf(context).getNextStartedActivity();
        assertEquals("com.evil.app", stop.getStringExtra("checking_pkg"));
        engine.release();
    }

    @Test
    public void eventWithoutAPackageNameIsIgnored() {
        Application context = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.application, context);
        AppPrefs.init(context);
        OverlayDetectionEngine engine = new OverlayDetectionEngine(context);
        try {
            engine.handleEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        } finally {
            engine.release();
        }
    }
}
