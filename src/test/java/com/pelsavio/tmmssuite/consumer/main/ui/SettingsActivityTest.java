package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.appreport.service.ReportNotificationService;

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
