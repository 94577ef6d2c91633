package com.pelsavio.tmmssuite.consumer.scanner.gpblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/** Google Play pre-install scan: the switch asks for the permissions first, then warns of an unsupported language. */
@RunWith(RobolectricTestRunner.class)
public class StartPreInstallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        AppPrefs.setPreInstallSwitchStatus(false);
        shadowOf(app).clearNextStartedActivities();
    }

    private StartPreInstallActivity open() {
        StartPreInstallActivity a = Robolectric.buildActivity(StartPreInstallActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return a;
    }

    @Test
    public void switchWithoutPermissionsAsksForThem() {
        StartPreInstallActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.perm_alert_bar).getVisibility());
        Switcher sw = (Switcher) a.findViewById(R.id.sw_gp);
        assertFalse(sw.isChecked());
        a.onCheckedChanged(sw, true);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AllowPermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("from_pre_install", next.getStringExtra("is_source"));
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void unsupportedLanguageShowsNotice() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/.Service");
        ShadowSettings.setCanDrawOverlays(true);
        StartPreInstallActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.perm_alert_bar).getVisibility());
        a.onCheckedChanged(a.findViewById(R.id.sw_gp), true);
        assertTrue(AppPrefs.getPreInstallSwitchStatus());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LanguageNotSupportDialog.class.getName(), next.getComponent().getClassName());

        LanguageNotSupportDialog d = Robolectric.buildActivity(LanguageNotSupportDialog.class, next).setup().get();
        d.findViewById(R.id.dialog_btn_yes).performClick();
        assertTrue(d.isFinishing());
        assertTrue(StartPreInstallActivity.isSupportedLocale(new java.util.Locale("hi", "IN").toString()));
    }
}
