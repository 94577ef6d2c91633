package com.pelsavio.tmmssuite.consumer.parentalControls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ListAdapter;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.main.ui.Tutorial.PermissionTutorialActivity;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;
import com.pelsavio.tmmssuite.wtp.urlfilter.ParentControlChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/** The parental controls hub: its password, locking an app in the list, choosing a PIN, and the website filter level. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlsTest {
    private static final String PKG = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextProvider.set(AppContextHolder.context, app);
        ProviderConfig.setAppContext(app);
    }

    private <T extends Fragment> T page(ParentalControlsActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private void signIn(String email) throws Exception {
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        AccountTestSupport.createAccount(jobs, email, "Secret-pat1");
        final Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("from_page", 105)).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("Secret-pat1");
        login.findViewById(R.id.sign_in).performClick();
        AccountTestSupport.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertTrue(jobs.isLogin());
    }

    @Test
    public void signedInHubOpensOnlyForTheAccountPassword() throws Exception {
        signIn("pat@example.com");
        AppPrefs.setAppLockPasswordType(0);
        ParentalControlsActivity hub = Robolectric.buildActivity(ParentalControlsActivity.class,
                new Intent().putExtra("need_self_protection", true)).setup().get();
        Intent asked = shadowOf(hub).getNextStartedActivity();
        assertEquals(APPLockScreenActivity.class.getName(), asked.getComponent().getClassName());

        APPLockScreenActivity lock = Robolectric.buildActivity(APPLockScreenActivity.class, asked).setup().get();
        EditText password = (EditText) lock.findViewById(R.id.et_userPassword);
        password.setText("Secret-pat2");
        lock.findViewById(R.id.bt_password_unlock).performClick();
        assertFalse(lock.isFinishing());

        password.setText("Secret-pat1");
        lock.findViewById(R.id.bt_password_unlock).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(100, shadowOf(lock).getResultCode());
    }

    @Test
    public void theListShowsThisAppOnceAndLockingAnAppKeepsItLocked() throws Exception {
        signIn("kim@example.com");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo game = new PackageInfo();
        game.packageName = PKG;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(game);
        ComponentName launcher = new ComponentName(PKG, PKG + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        ParentalControlsActivity hub = Robolectric.buildActivity(ParentalControlsActivity.class).setup().get();
        APPLockPageFragment list = page(hub, APPLockPageFragment.class);
        View pageView = list.getView();
        touch(pageView.findViewById(R.id.switcher_enable));
        GridView grid = (GridView) pageView.findViewById(R.id.gv_apps);
        int position = -1;
        for (int i = 0; i < 100 && position < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter apps = grid.getAdapter();
            for (int p = 0; p < apps.getCount(); p++) {
                if (PKG.equals(((Map<?, ?>) apps.getItem(p)).get("package_name"))) {
                    position = p;
                }
            }
        }
        assertTrue("app listed", position >= 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        int own = 0;
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            if (app.getPackageName().equals(((Map<?, ?>) grid.getAdapter().getItem(p)).get("package_name"))) {
                own++;
            } else if (PKG.equals(((Map<?, ?>) grid.getAdapter().getItem(p)).get("package_name"))) {
                position = p;
            }
        }
        assertEquals("this app listed once", 1, own);

        grid.getAdapter().getView(position, null, grid).findViewById(R.id.iv_app_icon).performClick();
        assertTrue(app.getSharedPreferences("SHAREDPREFS_APP_LOCKED", 0).contains(PKG));
        assertTrue(AppLockMonitor.getInstance().getAppStates().containsKey(PKG));
    }

    @Test
    public void aNewPinIsKeptOnlyWhenTypedTheSameTwice() {
        AppPrefs.init(app);
        APPLockPincodeActivity setPin = Robolectric.buildActivity(APPLockPincodeActivity.class).setup().get();
        EditText pin = (EditText) setPin.findViewById(R.id.et_password);
        pin.setText("1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pin.setText("1243");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(setPin.isFinishing());
        assertFalse("1243".equals(AppPrefs.getAppLockPasswordValue()));

        pin.setText("1234");
        assertTrue(setPin.isFinishing());
        assertEquals(2, AppPrefs.getAppLockPasswordType());
        assertEquals("1234", AppPrefs.getAppLockPasswordValue());
    }

    @Test
    public void websiteFilterLevelDecidesWhichCategoriesAreBlocked() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        WtpSettings.getInstance().set(WtpSettings.pcStatus, false);
        ParentalControlsActivity hub = Robolectric.buildActivity(ParentalControlsActivity.class).setup().get();
        View filter = page(hub, WebsiteFilterPageFragment.class).getView();
        touch(filter.findViewById(R.id.switcher_enable));
        assertTrue(WtpSettings.getInstance().get(WtpSettings.pcStatus));

        // The first image is the strictest level (2), the last the mildest (0).
        filter.findViewById(R.id.pc_image_low).performClick();
        assertEquals(2, (int) WtpSettings.getInstance().get(WtpSettings.pcLevel));
        UrlCheckResult chat = new UrlCheckResult();
        chat.category = 12;
        assertTrue(new ParentControlChecker().check(chat, false));
        assertEquals(1, chat.blockType);

        filter.findViewById(R.id.pc_image_high).performClick();
        assertEquals(0, (int) WtpSettings.getInstance().get(WtpSettings.pcLevel));
        chat = new UrlCheckResult();
        chat.category = 12;
        assertFalse(new ParentControlChecker().check(chat, false));
    }

    /** The last start of the screen among all activities started so far, or null; started(Object.class) forgets them. */
    private Intent started(Class<?> screen) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    private void grantUsageAccess(boolean granted) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void permissionListSendsTheUserToWhatIsMissingAndOffersOkOnceAllIsGranted() {
        AppPrefs.init(app);
        grantUsageAccess(false);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<PermissionsDialogActivity> controller = Robolectric
                .buildActivity(PermissionsDialogActivity.class, new Intent().putExtra("is_source", "from_app_lock")).setup();
        PermissionsDialogActivity list = controller.get();
        ListView rows = (ListView) list.findViewById(R.id.lv_permissions);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.tv_OK).getVisibility());

        started(Object.class);
        rows.getAdapter().getView(1, null, rows).performClick();
        assertTrue(AppPrefs.getTmmsEnterSysSetting());
        assertNotNull(started(PermissionTutorialActivity.class));

        grantUsageAccess(true);
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertFalse(AppPrefs.getTmmsEnterSysSetting());
        list.findViewById(R.id.tv_OK).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void turningTheWebsiteFilterOnTheFirstTimeShowsTheHintAroundTheLevels() throws Exception {
        signIn("lee@example.com");
        WtpSettings.getInstance().set(WtpSettings.pcStatus, false);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.pelsavio.tmmssuite.wtp.browseroper.WTPService");
        ParentalControlsActivity hub = Robolectric.buildActivity(ParentalControlsActivity.class).setup().get();
        started(Object.class);
        touch(page(hub, WebsiteFilterPageFragment.class).getView().findViewById(R.id.switcher_enable));
        Intent asked = started(HintLockSettingActivity.class);
        assertEquals(3, asked.getIntExtra("hint_extra_type", 0));

        HintLockSettingActivity hint = Robolectric.buildActivity(HintLockSettingActivity.class, asked).setup().get();
        HintLockSettingActivity.HintHoleRect hole = (HintLockSettingActivity.HintHoleRect) asked.getSerializableExtra("hint_extra_hole_rect");
        assertTrue(hint.findViewById(R.id.tv_des).getY() > hole.top + hole.height);
        hint.findViewById(R.id.btn_tips_done).performClick();
        assertTrue(hint.isFinishing());
    }

    @Test
    public void theFifthUnlockOfTheHubWithoutAnAppLockPasswordPointsAtTheLockSetting() throws Exception {
        signIn("max@example.com");
        AppPrefs.setAppLockPasswordType(0);
        AppPrefs.setAppLockPasswordValue(null);
        AppPrefs.setAppLockUsedCount(4);
        Intent asked = null;
        for (int use = 4; use <= 5; use++) {
            ActivityController<ParentalControlsActivity> hub = Robolectric.buildActivity(
                    ParentalControlsActivity.class, new Intent().putExtra("need_self_protection", true)).setup();
            shadowOf(hub.get()).receiveResult(started(APPLockScreenActivity.class), 100, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            asked = started(HintLockSettingActivity.class);
            assertEquals(use == 5, asked != null);
            hub.pause().stop().destroy();
        }
        assertEquals(6, AppPrefs.getAppLockUsedCount());

        HintLockSettingActivity hint = Robolectric.buildActivity(HintLockSettingActivity.class, asked).setup().get();
        hint.findViewById(R.id.btn_tips_done).performClick();
        assertTrue(hint.isFinishing());
    }

    private View lockOverlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (!view.getClass().getSimpleName().equals("DecorView") && view.findViewById(R.id.et_password) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void ownScreensAskForTheLockOnceUntilTheScreenGoesOff() throws Exception {
        signIn("sam@example.com");
        grantUsageAccess(true);
        ShadowSettings.setCanDrawOverlays(true);
        AppPrefs.setAppLockSwitchEnableState(true);
        AppPrefs.setAppLockPasswordType(2);
        AppPrefs.setAppLockPasswordValue("1357");
        app.getSharedPreferences("SHAREDPREFS_APP_LOCKED", 0).edit().putInt("com.pelsavio.tmmspersonal.apac", 0).commit();
        SelfLockChecker.resetLazyCheck();

        ActivityController<AppLockSettingActivity> settings = Robolectric
                .buildActivity(AppLockSettingActivity.class).setup();
        View lock = lockOverlay();
        assertEquals(app.getString(R.string.app_name), ((TextView) lock.findViewById(R.id.textView)).getText().toString());
        EditText pin = (EditText) lock.findViewById(R.id.et_password);
        pin.setText("7531");
        assertNotNull(lockOverlay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pin.setText("1357");
        assertNull(lockOverlay());

        // Unlocked once, the app's other screens open freely until the screen goes off.
        settings.pause();
        APPLockPincodeActivity next = Robolectric.buildActivity(APPLockPincodeActivity.class).setup().get();
        assertNull(lockOverlay());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Its title bar leaves: the screen closes behind the lock.
        lockOverlay().findViewById(R.id.app_lock_action_bar_title).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(lockOverlay());
        assertTrue(next.isFinishing());
        SelfLockChecker.resetLazyCheck();
    }
}
