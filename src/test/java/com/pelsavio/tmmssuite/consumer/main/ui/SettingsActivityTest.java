package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.appreport.service.ReportNotificationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String open(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsOpenAboutAndNotificationSettings() throws Exception {
        ProviderConfig.setAppContext(app);
        PreferenceManager2.init(app);
        AccountTestSupport.reset(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(AboutPageActivity.class.getName(), open(settings, "about_preference"));
        assertEquals(NotificationSettingsActivity.class.getName(), open(settings, "notification_preference"));
    }

    @Test
    public void accountRowWithASavedSignInOpensTheChooserShowingTheAccountsName() throws Exception {
        ProviderConfig.setAppContext(app);
        PreferenceManager2.init(app);
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        AccountTestSupport.createAccount(jobs, "ann.settings@example.com", "Secret-ann1");
        jobs.startCreateCredential(false, "ann.settings@example.com", "Secret-ann1");
        AccountTestSupport.await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        // signed out again; the device keeps its client token
        jobs.clearAll();

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference account = settings.findPreference("account_preference");
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        AccountTestSupport.pumpUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(SsoLoginActivity.class.getName(), chooser.getComponent().getClassName());

        SsoLoginActivity sso = Robolectric.buildActivity(SsoLoginActivity.class, chooser).setup().get();
        ListView list = sso.findViewById(R.id.sso_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("ann.settings@example.com", ((TextView) row.findViewById(R.id.credential_id)).getText().toString());
    }

    @Test
    public void notificationSettingsTurnTheWeeklyReportOff() throws Exception {
        ProviderConfig.setAppContext(app);
        PreferenceManager2.init(app);
        AccountTestSupport.reset(true);
        PreferenceManager2.setNotifyReportEnabled(true);
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        CheckBoxPreference report = (CheckBoxPreference) screen.findPreference("notify_report_preference");
        assertTrue(report.isChecked());

        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == report) {
                list.performItemClick(null, i, 0);
            }
        }
        assertFalse(report.isChecked());
        assertFalse(PreferenceManager2.isNotifyReportEnabled());
        assertEquals(ReportNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
