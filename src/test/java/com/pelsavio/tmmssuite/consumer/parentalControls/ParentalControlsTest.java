package com.pelsavio.tmmssuite.consumer.parentalControls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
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
import android.widget.ListAdapter;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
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
import org.robolectric.shadows.ShadowSettings;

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
    public void lockingAnAppInTheListKeepsItLocked() throws Exception {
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
}
