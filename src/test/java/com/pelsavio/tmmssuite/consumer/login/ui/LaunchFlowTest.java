package com.pelsavio.tmmssuite.consumer.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.a_2;
import com.google.firebase.dynamiclinks.b_2;
import com.pelsavio.socialprivacyscanner.PrivacyScannerMainEntry;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** From the launcher to the dashboard: routing, splash, EULA, data notice, activation prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchGoesThroughTheSplashToTheEula() throws Exception {
        AccountTestSupport.reset(false);
        Login login = Robolectric.buildActivity(Login.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent splash = shadowOf(login).getNextStartedActivity();
        assertEquals(LandingPage.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("need_show_eula", false));
        assertTrue(login.isFinishing());

        LandingPage landing = Robolectric.buildActivity(LandingPage.class, splash).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(WelcomeActivity.class.getName(), nextActivity(landing));
    }

    @Test
    public void privacyScanLinkOpensThePrivacyScanner() throws Exception {
        AccountTestSupport.reset(true);
        Login login = Robolectric.buildActivity(Login.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tmms://facebook_privacy_scan"))).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyScannerMainEntry.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("FBScanTriggerFrom", 0));
    }

    @Test
    public void dynamicLinkDataWithoutADeepLinkStillRoutesTheLaunchLink() throws Exception {
        AccountTestSupport.reset(true);
        Map<Class<?>, Object> components = ReflectionHelpers.getField(com.google.firebase.b_2.d(), "components");
        Object dynamicLinks = components.put(a_2.class, new a_2() {
            @Override
            public Task<b_2> a(Intent intent) {
                return Task.forResult(new b_2(null));
            }
        });
        try {
            Login login = Robolectric.buildActivity(Login.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("tmms://facebook_privacy_scan"))).setup().get();
            assertEquals(PrivacyScannerMainEntry.class.getName(), nextActivity(login));
        } finally {
            components.put(a_2.class, dynamicLinks);
        }
    }

    @Test
    public void acceptingTheEulaStartsTheDeviceTrialAndOpensTheDashboard() throws Exception {
        AccountTestSupport.reset(false);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(DataEulaCheckActivity.class.getName(), nextActivity(welcome));

        welcome.findViewById(R.id.btn_welcome_accept).performClick();
        assertTrue(PreferenceHelper.getInstance(welcome).getEulaAccepted());
        assertEquals(TmmsSuiteComMainEntry.class.getName(), nextActivity(welcome));
        assertTrue(welcome.isFinishing());
        AccountTestSupport.pump();
        assertTrue(AccountTestSupport.startedServices.contains("com.pelsavio.start.GetAuthKeyForDeviceTrialRequest"));
    }

    @Test
    public void dataNoticeKeepsTheHelpImproveChoice() throws Exception {
        AccountTestSupport.reset(false);
        DataEulaCheckActivity notice = Robolectric.buildActivity(DataEulaCheckActivity.class).setup().get();
        CheckBox helpImprove = (CheckBox) notice.findViewById(R.id.check_help_improve);
        helpImprove.setChecked(true);
        helpImprove.setChecked(false);
        assertFalse(AppPrefs.getHelpImproveTmms());
        notice.findViewById(R.id.btn_welcome_accept).performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void activateNowOpensTheKeyPage() throws Exception {
        AccountTestSupport.reset(false);
        ActivatePremiumActivity prompt = Robolectric.buildActivity(ActivatePremiumActivity.class).setup().get();
        prompt.findViewById(R.id.btn_activate_now).performClick();
        Intent next = shadowOf(prompt).getNextStartedActivity();
        assertEquals(InputAKActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(107, next.getIntExtra("from_page", -1));
        assertTrue(PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getEulaAccepted());
    }
}
