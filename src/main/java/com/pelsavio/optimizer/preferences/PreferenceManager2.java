/*
 * Static facade over one SharedPreferences file named share_preference, wrapped in a
 * PreferenceProxy. It holds battery-model coefficients, charging estimates, alert toggles,
 * thresholds and a few flags. init must run before any other method, since store stays null until
 * then. Each setter opens an edit, writes one key and commits it, and each getter supplies its own
 * default for a key that was never written. The generic save and get methods at the end reach any
 * key in the same file.
 */
package com.pelsavio.optimizer.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.consumer.store.PreferenceProxy;

public class PreferenceManager2 {
    private static Context context;
    private static PreferenceProxy store;
    /**
     * Built once, on the first init call, and then wrapped by store.
     */
    private static SharedPreferences preferences;

    public static boolean getEasyBatteryDrainTestMode() {
        return store.getBoolean("easy_drain_alert_enabled", false);
    }

    public static void setCurrentBatteryVolume(int currentBatteryVolume) {
	    store.edit().putInt("key_current_battery_volume", currentBatteryVolume).commit();
    }

    public static int getCurrentBatteryVolume() {
        // Returns 50 when the key was never written.
        return store.getInt("key_current_battery_volume", 50);
    }

    public static void setBeta0Duration(double beta0Duration) {
	    // The double is cast to float before it is stored, so precision is lost: 0.1 reads back as
	    // about 0.10000000149. The key string must stay exactly as written, because
	    // getBeta0Duration reads the same string.
	    store.edit().putFloat("beta0_druation", (float) beta0Duration).commit();
    }

    public static void setBeta1Slope(double beta1Slope) {
	    store.edit().putFloat("beta1_slope", (float) beta1Slope).commit();
    }

    public static double getBeta0Duration() {
	    // The stored float is widened to double; the built-in default applies when the key is
	    // absent.
	    return store.getFloat("beta0_druation", 154405.0F);
    }

    public static double getBeta1Slope() {
	    return store.getFloat("beta1_slope", -1567.0F);
    }

    public static int getStandbyTimeSum() {
	    // The default is 24*5400, which is 129600.
	    return store.getInt("standby_time_sum", 24*5400);
    }

    public static int getStandbyValueSum() {
	    return store.getInt("standby_value_sum", 50);
    }

    public static void setInCharging(boolean value) {
	    store.edit().putBoolean("key_is_incharging", value).commit();
    }

    public static boolean isInCharging() {
	    // Defaults to true, so a file that never stored this flag reads as charging.
	    return store.getBoolean("key_is_incharging", true);
    }

    public static void setFeedbackInit(boolean value) {
	    store.edit().putBoolean("feedback_init", value).commit();
    }

    public static boolean isFeedbackInit() {
	    return store.getBoolean("feedback_init", false);
    }

    public static void setAcChargingRemainingTime(long time) {
	    store.edit().putLong("ac_charging_remaining_time", time).commit();
    }

    public static void setUsbChargingRemainingTime(long time) {
	    store.edit().putLong("usb_charging_remaining_time", time).commit();
    }

    public static long getAcChargingRemainingTime() {
	    // Returns 0 when nothing is stored; otherwise the stored value is returned as is.
	    if (!store.contains("ac_charging_remaining_time")) {
		    return 0L;
	    } else {
		    return store.getLong("ac_charging_remaining_time", 0L);
	    }
    }

    public static long getUsbChargingRemainingTime() {
	    if (!store.contains("usb_charging_remaining_time")) {
		    return 0L;
	    } else {
		    return store.getLong("usb_charging_remaining_time", 0L);
	    }
    }

    public static void init(Context ctx) {
        context = ctx;
        // Only the first call builds the preference objects; later calls replace context but keep
        // the existing store.
        if (preferences == null) {
            preferences = ctx.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
            store = new PreferenceProxy("share_preference", preferences);
        }
    }

	public static void setFirstInMainUiTime(long time) {
		store.edit()
				.putLong("key_first_in_mainui_time", time)
				.commit();
	}

	public static long getFirstInMainUiTime() {
		return store.getLong("key_first_in_mainui_time", 0L);
    }

    public static void setLowBatteryAlertEnabled(boolean enabled) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putBoolean("low_battery_alert_enable", enabled);
        ed.commit();
    }
    
    public static boolean isLowBatteryAlertEnabled() {
        // Defaults to true. LowBatteryNotifier also reads this to choose the combined
        // low-battery-and-memory notification.
        return store.getBoolean("low_battery_alert_enable", true);
    }
    
    public static void setLowMemoryAlertEnabled(boolean enabled) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putBoolean("low_memory_alert_enable", enabled);
        ed.commit();
    }
    
    public static boolean isLowMemoryAlertEnabled() {
        // Defaults to true. LowBatteryNotifier.onTriggered returns without posting when this is
        // false.
        return store.getBoolean("low_memory_alert_enable", true);
    }
    
    public static void setOptimizerGainedMemory(String value) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putString("optimizer_gained_memory", value);
        ed.commit();
    }
    
    public static String getOptimizerGainedMemory() {
        return store.getString("optimizer_gained_memory","");
    }
    
    public static void setLowBatteryAlertThreshold(int value) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putInt("low_battery_alert_threshold", value);
        ed.commit();
    }
    
    public static int getLowBatteryAlertThreshold() {
        // Returns 24 when no threshold was ever set.
        return store.getInt("low_battery_alert_threshold", 24);
    }
    
    public static void setNotifyPurchaseEnabled(boolean enabled) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putBoolean("notify_purchase_enable", enabled);
        ed.commit();
    }
    
    public static boolean isNotifyPurchaseEnabled() {
        return store.getBoolean("notify_purchase_enable", true);
    }

    public static void setNotifySurveyEnabled(boolean enabled) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putBoolean("notify_survey_enable", enabled);
        ed.commit();
    }
    
    public static boolean isNotifySurveyEnabled() {
        return store.getBoolean("notify_survey_enable", true);
    }

    public static void setNotifyReportEnabled(boolean enabled) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putBoolean("notify_report_enable", enabled);
        ed.commit();
    }
    
    public static boolean isNotifyReportEnabled() {
        return store.getBoolean("notify_report_enable", true);
    }
    
    public static void setBatteryDurationImproved(long value) {
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putLong("battery_duration_improved", value);
        ed.commit();
    }
    
    public static long getBatteryDurationImproved() {
        return store.getLong("battery_duration_improved", 0L);
    }

    public static boolean isShowTurnOnJafAlert(){
        return store.getBoolean("if_show_turn_on_jaf_alert", true);
    }

    public static void setShowTurnOnJafAlert(boolean show){
        store.edit().putBoolean("if_show_turn_on_jaf_alert", show).commit();
    }

    public static void setDevMode(boolean isDevModeOn){
        PreferenceProxy.PreferenceEditor ed = store.edit();
        ed.putBoolean("dev_mode", isDevModeOn);
        ed.commit();
    }

    public static boolean isDevMode(){
        return store.getBoolean("dev_mode", false);
    }

    //proxy method
    public static boolean saveBoolean(String name, boolean value) {
        // Returns the proxy editor's commit result. These generic methods share the file with the
        // named keys above, so a matching name reads or overwrites those values.
        return store.edit().putBoolean(name, value).commit();
    }

    public static boolean saveInt(String name, int value) {
        return store.edit().putInt(name, value).commit();
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return store.getBoolean(name, defaultValue);
    }

    public static int getInt(String name, int defaultValue) {
        return store.getInt(name, defaultValue);
    }
}
