/*
 * Shows notification and alert checkboxes loaded from an XML preference resource and keeps them in
 * step with values stored through PreferenceManager2. onCreate inflates the screen first.
 * refreshForAlert then shows or hides the low-memory and low-battery rows and copies the stored
 * values into every checkbox. Only after that does bindPreferenceListeners attach handlers that
 * write each user change back. The report checkbox also starts or stops ReportNotificationService,
 * so its stored flag and the running service change together.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.pelsavio.appreport.service.ReportNotificationService;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.BaseSherlockPreferenceActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class NotificationSettingsActivity extends BaseSherlockPreferenceActivity {

	private static final String LOG_TAG = LogTagUtil.makeLogTag(NotificationSettingsActivity.class);

	
	/**
	 * Lookups by key return null when the XML lacks a key, so every row is guarded. The low-memory
	 * row is shown only when the provider supports it. Otherwise it is removed and its stored flag
	 * is forced to false, so a hidden alert cannot stay enabled.
	 */
	private void refreshForAlert() {
		Logger.log(LOG_TAG, "refreshForAlert");

		CheckBoxPreference lpa = (CheckBoxPreference) findPreference("low_power_alert_preference");
		CheckBoxPreference lma = (CheckBoxPreference) findPreference("low_memory_alert_preference");
		CheckBoxPreference np = (CheckBoxPreference) findPreference("notify_purchase_preference");
		CheckBoxPreference ns = (CheckBoxPreference) findPreference("notify_survey_preference");
		CheckBoxPreference nr = (CheckBoxPreference) findPreference("notify_report_preference");

		if (lma != null) {
			if (ProviderConfig.isLowMemoryAlertSupported()) {
				getPreferenceScreen().addPreference(lma);
				lma.setChecked(PreferenceManager2.isLowMemoryAlertEnabled());
			} else {
				getPreferenceScreen().removePreference(lma);
				PreferenceManager2.setLowMemoryAlertEnabled(false);
			}
		}

		if (lpa != null) {
			// The title shows the stored threshold plus one, so a stored 14 is shown as 15%.
			lpa.setTitle(getString(R.string.preference_low_power_alert_title,
						(PreferenceManager2.getLowBatteryAlertThreshold() + 1) + "%"));

			BatteryModel bm = BatteryModel.getInstance(this.getApplicationContext());

			// Unlike the low-memory row, hiding this row leaves the stored low-battery flag
			// unchanged.
			if (bm.isBatteryNotificationNeeded()) {
				getPreferenceScreen().addPreference(lpa);
				lpa.setChecked(PreferenceManager2.isLowBatteryAlertEnabled());
			} else {
				getPreferenceScreen().removePreference(lpa);
			}
		}

		if (np != null) {
			np.setChecked(PreferenceManager2.isNotifyPurchaseEnabled());
		}

		if (ns != null) {
			ns.setChecked(PreferenceManager2.isNotifySurveyEnabled());
		}
		
		if (nr != null) {
			nr.setChecked(PreferenceManager2.isNotifyReportEnabled());
		}
	}

	/**
	 * Each listener writes the new checkbox value to PreferenceManager2 and returns true so the
	 * checkbox accepts the change. Rows that refreshForAlert removed from the screen are no longer
	 * found by key here, so they get no listener.
	 */
	private void bindPreferenceListeners() {
		CheckBoxPreference lpa = (CheckBoxPreference) findPreference("low_power_alert_preference");

		if (lpa != null) {
			lpa.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PreferenceManager2.setLowBatteryAlertEnabled(((Boolean) newValue).booleanValue());
					return true;
				}
			});
		}

		CheckBoxPreference lma = (CheckBoxPreference) findPreference("low_memory_alert_preference");

		if (lma != null) {
			lma.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PreferenceManager2.setLowMemoryAlertEnabled(((Boolean) newValue).booleanValue());
					return true;
				}
			});
		}

		CheckBoxPreference np = (CheckBoxPreference) findPreference("notify_purchase_preference");

		if (np != null) {
			np.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PreferenceManager2.setNotifyPurchaseEnabled(((Boolean) newValue).booleanValue());
					return true;
				}
			});
		}

		CheckBoxPreference ns = (CheckBoxPreference) findPreference("notify_survey_preference");

		if (ns != null) {
			ns.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PreferenceManager2.setNotifySurveyEnabled(((Boolean) newValue).booleanValue());
					return true;
				}
			});
		}
		
		CheckBoxPreference nr = (CheckBoxPreference) findPreference("notify_report_preference");
		
		if (nr != null) {
			nr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The service is started or stopped right after the flag is saved, so both
					// reflect the same choice.
					boolean enable = ((Boolean) newValue).booleanValue();
					PreferenceManager2.setNotifyReportEnabled(enable);
                    if (enable) {
                        ReportNotificationService.startReportService(NotificationSettingsActivity.this);
                    } else {
                        ReportNotificationService.stopReportService(NotificationSettingsActivity.this);
                    }
					return true;
				}
			});
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.setupActivity(this);
        ViewUtil.setupActivityWindow(this,false,0);
        
    	getListView().setBackgroundColor(android.graphics.Color.TRANSPARENT);  
        getListView().setCacheColorHint(android.graphics.Color.TRANSPARENT);  
        getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_common_bg));
        
        // Must come before refreshForAlert and bindPreferenceListeners, which look rows up by key
        // in this inflated hierarchy.
        addPreferencesFromResource(R.xml.notification_settings_pref);

        
        getSupportActionBar().setTitle(R.string.preference_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        // Stored values are loaded before listeners are bound, and setChecked does not call change
        // listeners, so loading never writes values back.
        refreshForAlert();
		bindPreferenceListeners();
    }
}
