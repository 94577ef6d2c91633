/*
 * Picks string resource ids depending on whether the device has telephony. That is detected once
 * in the constructor and held in a lazily created shared instance. Each getter returns either the
 * phone variant or the matching _no_phone variant. The static orientation helper does not use the
 * instance.
 */
package com.pelsavio.optimizer.settings.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;

public class PhoneStrings {
	/**
	 * Fixed when the instance is created and never re-read.
	 */
	private boolean hasPhone;
	private Context context;
	
	private static PhoneStrings instance;
	
	private PhoneStrings(Context context){
		this.context = context;
		hasPhone = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**
	 * Only the first caller's context is used; on later calls the argument is ignored. The
	 * application context is stored so that the shared instance does not keep an Activity alive.
	 */
	synchronized public static PhoneStrings getInstance(final Context context){
		if(instance == null){
			instance = new PhoneStrings(context.getApplicationContext());	
		}	
		return instance;
	}
	
	/**
	 * Landscape shows both views and portrait hides portView; any other orientation value leaves
	 * both views as they are.
	 */
	public static void applyOrientationVisibility(Configuration newConfig, View landView, View portView) {		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// both visible
			landView.setVisibility(View.VISIBLE);
			portView.setVisibility(View.VISIBLE);	
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// only the first view stays visible
			landView.setVisibility(View.VISIBLE);
			portView.setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Returns a resource id, not text, so callers resolve it with getString.
	 */
	public int getStartDialogText() {
		return hasPhone ? R.string.start_phone_only_dialog : R.string.start_phone_only_dialog_no_phone;
	}
	
	public int getStopDialogText() {
		return hasPhone ? R.string.stop_phone_only_dialog : R.string.stop_phone_only_dialog_no_phone;
	}
	

	public int getAutoJafText() {		
		return hasPhone ? R.string.str_auto_jaf: R.string.str_auto_jaf_no_phone;
	}
	
	public int getJafOptionsText() {		
		return hasPhone ? R.string.str_jaf_options: R.string.str_jaf_options_no_phone;
	}	
	
	public int getPhoneOnlyModeText() {		
		return hasPhone ? R.string.phone_only_mode: R.string.phone_only_mode_no_phone;
	}	
	
	public int getOptimizeHistoryTypeText() {		
		return hasPhone ? R.string.optimize_history_type_phone_only: R.string.optimize_history_type_no_phone;
	}
	
	public int getJafAlertTitleText() {		
		return hasPhone ? R.string.turn_on_jaf_alert_title: R.string.turn_on_jaf_alert_title_no_phone;
	}
	
	public int getJafAlertMessageText() {		
		return hasPhone ? R.string.turn_on_jaf_alert_message: R.string.turn_on_jaf_alert_message_no_phone;
	}

	public int getWifiReminderText() {
		return hasPhone ? R.string.dialog_jaf_schedule_wifi_reminder_description: R.string.dialog_jaf_schedule_wifi_reminder_description_no_phone;
	}

	public int getJafNoSetTipText() {
		return hasPhone ? R.string.jaf_no_set_tip: R.string.jaf_no_set_tip_no_phone;
	}
	
}
