package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** Each tutorial shows its pictures in order, opens its settings screen and closes once granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTutorialActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity caller;

    private interface Starter {
        void start(Context context);
    }

    @Before
    public void setUp() {
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        ShadowSettings.setCanDrawOverlays(false);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // no notification listener (the support library keeps the last list it read while the setting is unset)
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ActivityController<PermissionTutorialActivity> open(Starter starter) {
        starter.start(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<PermissionTutorialActivity> c = Robolectric.buildActivity(PermissionTutorialActivity.class, intent).setup();
        idle(100);
        return c;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Fragment shown(PermissionTutorialActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frag_container);
    }

    @Test
    public void eachTutorialShowsItsFirstPageAndOpensItsSettings() {
        Object[][] flows = {
                { (Starter) PermissionTutorialActivity::startTutorial, AccessibilityFragment.class, Settings.ACTION_ACCESSIBILITY_SETTINGS },
                { (Starter) PermissionTutorialActivity::startUsageAccessTutorial, UsageAccessFragment.class, Settings.ACTION_USAGE_ACCESS_SETTINGS },
                { (Starter) PermissionTutorialActivity::startOverlayTutorial, DrawOverOffFragment.class, Settings.ACTION_APPLICATION_DETAILS_SETTINGS },
                { (Starter) PermissionTutorialActivity::startAllPermissionsTutorial, DrawOverOffFragment.class, Settings.ACTION_APPLICATION_DETAILS_SETTINGS },
                { (Starter) PermissionTutorialActivity::startNotificationAccessTutorial, UsageAccessFragment.class, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" },
                { (Starter) c -> PermissionTutorialActivity.startTutorialForPermission(c, 7), AppInfoFragment.class, null },
        };
        for (Object[] flow : flows) {
            AppPrefs.setTmmsEnterSysSetting(false);
            PermissionTutorialActivity a = open((Starter) flow[0]).get();
            assertFalse(a.isFinishing());
            assertEquals(flow[1], shown(a).getClass());

            a.findViewById(R.id.go_to_enable).performClick();
            assertTrue(AppPrefs.getTmmsEnterSysSetting());
            Intent settings = shadowOf(a).getNextStartedActivity();
            if (flow[2] != null) {
                assertEquals(flow[2], settings.getAction());
            }
        }
    }

    // Usage access: the point leads to the enable page, whose button wraps round to the first;
    // Back walks the pages back and then leaves.
    @Test
    public void pagesFollowEachOtherAndBackReturns() {
        PermissionTutorialActivity a = open(PermissionTutorialActivity::startUsageAccessTutorial).get();
        Fragment first = shown(a);

        first.getView().findViewById(R.id.blinking_anim).performClick();
        idle(1000);
        assertEquals(UsageAccessEnableFragment.class, shown(a).getClass());

        View page = shown(a).getView();
        page.findViewById(R.id.blinking_anim).performClick();
        idle(3000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.setting_hint).getVisibility());
        page.findViewById(R.id.btn_repeat).performClick();
        idle(100);
        assertSame(first, shown(a));

        a.goToNextPage();
        idle(100);
        a.onBackPressed();
        idle(100);
        assertSame(first, shown(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // The four-step flow is a cycle; app-permission tags 5 and 6 share a flow; unknown tags have none.
    @Test
    public void fourStepFlowIsACycle() {
        TutorialPage[] pages = TutorialFlowFactory.getInstance().getSteps(4);
        assertNull(pages[0].previousPage);
        assertSame(pages[0], pages[3].nextPage);
        assertSame(pages[2], pages[3].previousPage);
        assertEquals(AppInfoFragment.class, TutorialFlowFactory.getInstance().getSteps(6)[0].fragment.getClass());
        assertNull(TutorialFlowFactory.getInstance().getSteps(9));
    }

    // The accessibility tutorial waits for accessibility, not for device admin.
    @Test
    public void closesOnlyWhenItsOwnPermissionIsGranted() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, "com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver"));
        ActivityController<PermissionTutorialActivity> c = open(PermissionTutorialActivity::startTutorial);
        assertFalse(c.get().isFinishing());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }
}
