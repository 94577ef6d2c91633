package com.pelsavio.tmmssuite.consumer.parentalControls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.PatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** A locked app is covered by the lock screen, which opens only for the right PIN, pattern or finger. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String PKG = "com.example.locked";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> unlocked = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppContextProvider.set(AppContextHolder.context, app);
        AppPrefs.init(app);
        // The monitor is a process singleton holding the first test's context.
        Field instance = AppLockMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.getSharedPreferences("SHAREDPREFS_APP_LOCKED", 0).edit().putInt(PKG, 0).commit();
        AppPrefs.setAppLockSwitchEnableState(true);
        NetworkJobManager.getInstance(app).setLicenseInfo(new NetworkJobManager.LicenseInformation("", "", "", ""));
    }

    @After
    public void tearDown() {
        FingerprintHelper.getInstance().cancel();
    }

    private int lockState() {
        Map<String, Object> states = AppLockMonitor.getInstance().getAppStates();
        return (Integer) ((Map<?, ?>) states.get(PKG)).get("app_lock_state");
    }

    private View overlay(String password, int type) {
        AppPrefs.setAppLockPasswordType(type);
        AppPrefs.setAppLockPasswordValue(password);
        AppLockScreenAddView lockView = new AppLockScreenAddView();
        lockView.init(PKG, new AppLockScreenAddView.LockActionListener() {
            @Override
            public void onLockAction(String pkg, int lockAction) {
            }

            @Override
            public void onUnlockResult(String pkg, boolean lockTypeReset) {
                unlocked.add(pkg);
            }
        });
        lockView.lockApp();
        List<View> views = windowViews();
        assertEquals(1, views.size());
        return views.get(0);
    }

    private List<View> windowViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static void draw(PatternView view, int... cells) {
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (view.getWidth() - 3 * cell) / 2 + (cells[i] % 3 + 0.5f) * cell;
            float y = (view.getHeight() - 3 * cell) / 2 + (cells[i] / 3 + 0.5f) * cell;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void lockedAppInFrontAsksForTheLockAndAnExpiredLicenceTurnsAppLockOff() {
        ScanSummary foregroundMonitor = new ScanSummary(app, Executors.newSingleThreadScheduledExecutor());
        AppLockMonitor.getInstance().attachLockService(foregroundMonitor);
        assertEquals(0, lockState());

        foregroundMonitor.onForegroundChanged(PKG);
        assertEquals(1, lockState());

        // A new install has no licence: the lock request finds it expired and app lock stops.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppLockMonitor.getLockService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void lockedAppInFrontOfAnUnlockedPhoneIsCoveredByTheOverlay() {
        long end = System.currentTimeMillis() / 1000 + 30 * 86400L;
        NetworkJobManager.getInstance(app).setLicenseInfo(new NetworkJobManager.LicenseInformation("", "P", String.valueOf(end), "0"));
        ShadowSettings.setCanDrawOverlays(true);
        ScanSummary foregroundMonitor = new ScanSummary(app, Executors.newSingleThreadScheduledExecutor());
        AppLockMonitor.getInstance().attachLockService(foregroundMonitor);

        foregroundMonitor.onForegroundChanged(PKG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windowViews().size());
    }

    @Test
    public void lockedSettingsStayOpenOnlyWhileTheUserGrantsAPermission() {
        String settings = "com.android.settings";
        app.getSharedPreferences("SHAREDPREFS_APP_LOCKED", 0).edit().putInt(settings, 0).commit();
        AppLockMonitor monitor = AppLockMonitor.getInstance();
        monitor.attachLockService(null);
        // The permission list sends the user to Settings with this flag set.
        AppPrefs.setTmmsEnterSysSetting(true);

        monitor.onPackageChanged(settings, null);
        assertEquals(0, ((Map<?, ?>) monitor.getAppStates().get(settings)).get("app_lock_state"));

        monitor.onPackageChanged("com.example.other", null);
        monitor.onPackageChanged(settings, null);
        assertEquals(1, ((Map<?, ?>) monitor.getAppStates().get(settings)).get("app_lock_state"));
    }

    @Test
    public void overlayOpensOnlyForTheRightPin() {
        View lockView = overlay("1234", 2);
        EditText pin = (EditText) lockView.findViewById(R.id.et_password);

        pin.setText("4321");
        assertTrue(unlocked.isEmpty());
        assertEquals(1, windowViews().size());
        assertFalse(((android.widget.TextView) lockView.findViewById(R.id.tv_password_error)).getText().toString().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        pin.setText("1234");
        assertEquals(1, unlocked.size());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void lockScreenOpensOnlyForTheRightPattern() throws Exception {
        AppLockMonitor.getInstance().attachLockService(null);
        AppPrefs.setAppLockPasswordType(1);
        AppPrefs.setAppLockPasswordValue("0124");
        APPLockScreenActivity screen = Robolectric.buildActivity(APPLockScreenActivity.class,
                new Intent().putExtra("PKG_NAME", PKG)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PatternView pattern = (PatternView) screen.findViewById(R.id.view_pattern);

        draw(pattern, 0, 1, 5);
        assertFalse(screen.isFinishing());
        assertFalse(pattern.isEnabled());

        // The grid is cleared and enabled again a second later.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pattern.isEnabled());
        draw(pattern, 0, 1, 2, 4);
        assertTrue(screen.isFinishing());
        assertEquals(2, lockState());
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

    private APPLockScreenActivity lockScreen() {
        AppLockMonitor.getInstance().attachLockService(null);
        APPLockScreenActivity screen = Robolectric.buildActivity(APPLockScreenActivity.class,
                new Intent().putExtra("PKG_NAME", PKG)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void lockTypeListOpensTheMatchingSetupAndTheLockScreenAsksForTheChosenType() {
        enrolledSensor();
        AppPrefs.setUseFingerprintForUnlock(false);
        AppPrefs.setAppLockPasswordType(2);
        AppLockSettingActivity list = Robolectric.buildActivity(AppLockSettingActivity.class).setup().get();
        list.findViewById(R.id.rl_use_fingerprint).performClick();
        assertTrue(AppPrefs.getUseFingerprintForUnlock());
        ListView rows = (ListView) list.findViewById(R.id.lv_setting);
        started(Object.class);

        rows.performItemClick(null, 1, 1);
        assertTrue(started(APPLockPatternActivity.class) != null);
        rows.performItemClick(null, 2, 2);
        assertTrue(started(APPLockPincodeActivity.class) != null);
        assertEquals(2, AppPrefs.getAppLockPasswordType());

        rows.performItemClick(null, 0, 0);
        assertEquals(0, AppPrefs.getAppLockPasswordType());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.ig_check).getVisibility());
        APPLockScreenActivity screen = lockScreen();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_userPassword).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_pin).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_use_fingerprint).getVisibility());
    }

    @Test
    public void aPatternDrawnTheSameTwiceOpensTheLockScreen() throws Exception {
        APPLockPatternActivity setup = Robolectric.buildActivity(APPLockPatternActivity.class).setup().get();
        PatternView grid = (PatternView) setup.findViewById(R.id.pattern_view);
        Button ok = (Button) setup.findViewById(R.id.bt_ok);
        // Too short: the grid waits a second, then asks for a first pattern again.
        draw(grid, 0, 3, 6);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        draw(grid, 0, 3, 6, 7);
        draw(grid, 0, 3, 6, 8);
        assertFalse(ok.isEnabled());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        draw(grid, 0, 3, 6, 7);
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(setup.isFinishing());

        APPLockScreenActivity screen = lockScreen();
        PatternView pattern = (PatternView) screen.findViewById(R.id.view_pattern);
        draw(pattern, 0, 3, 6, 8);
        assertFalse(screen.isFinishing());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        draw(pattern, 0, 3, 6, 7);
        assertTrue(screen.isFinishing());
        assertEquals(2, lockState());
    }

    private ShadowFingerprintManager enrolledSensor() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        AppPrefs.setUseFingerprintForUnlock(true);
        return sensor;
    }

    @Test
    public void enrolledFingerprintOpensTheOverlayAndAStrangeOneDoesNot() {
        ShadowFingerprintManager sensor = enrolledSensor();
        overlay("1234", 2);

        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unlocked.isEmpty());

        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, unlocked.size());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void enrolledFingerprintOpensTheLockScreen() {
        ShadowFingerprintManager sensor = enrolledSensor();
        AppLockMonitor.getInstance().attachLockService(null);
        AppPrefs.setAppLockPasswordType(2);
        AppPrefs.setAppLockPasswordValue("1234");
        APPLockScreenActivity screen = Robolectric.buildActivity(APPLockScreenActivity.class,
                new Intent().putExtra("PKG_NAME", PKG)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(2, lockState());
    }

    @Test
    public void fingerprintDialogStillClosesAfterTheUserLeftTheLockScreenOnce() {
        enrolledSensor();
        AppLockMonitor.getInstance().attachLockService(null);
        AppPrefs.setAppLockPasswordType(2);
        AppPrefs.setAppLockPasswordValue("1234");
        org.robolectric.android.controller.ActivityController<APPLockScreenActivity> screen = Robolectric.buildActivity(APPLockScreenActivity.class,
                new Intent().putExtra("PKG_NAME", PKG)).setup();
        screen.pause().saveInstanceState(new android.os.Bundle()).stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        FingerprintDialogFragment dialog = (FingerprintDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("fingerprint_fragment");

        dialog.getDialog().findViewById(R.id.btn_cancel_fingerprint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void firstUnlockOnAPhoneWithAFingerprintOffersFingerprintUnlock() {
        enrolledSensor();
        AppPrefs.setUseFingerprintForUnlock(false);
        AppPrefs.setFirstOpenParentControl(true);
        AppPrefs.setAppLockPasswordType(2);
        AppPrefs.setAppLockPasswordValue("1234");
        APPLockScreenActivity screen = lockScreen();
        started(Object.class);
        ((EditText) screen.findViewById(R.id.et_password)).setText("1234");
        assertTrue(screen.isFinishing());

        FingerprintTutorialActivity offer = Robolectric.buildActivity(FingerprintTutorialActivity.class,
                started(FingerprintTutorialActivity.class)).setup().get();
        offer.findViewById(R.id.btn_use_fingerprint).performClick();
        assertTrue(AppPrefs.getUseFingerprintForUnlock());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(offer.isFinishing());
    }
}
