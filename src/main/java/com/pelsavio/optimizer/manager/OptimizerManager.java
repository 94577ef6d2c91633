/*
 * Routes the smart screen, smart wifi and auto saver choices to their settings stores and mirrors
 * on/off into the OptimizerConfig held by the shared BatteryModel. A threshold of
 * Integer.MAX_VALUE means the feature is off. The threshold getters also report MAX_VALUE for a
 * feature the config disallows, but only while the auto saver is on. setAutoSaverEnabled relies on
 * those masked getters to decide what to re-enable.
 */
package com.pelsavio.optimizer.manager;

import android.content.Context;

import com.pelsavio.optimizer.autosaver.AutoSaverSettings;
import com.pelsavio.optimizer.battery.BatteryModel;
import com.pelsavio.optimizer.smartscreen.settings.SmartScreenSettings;
import com.pelsavio.optimizer.smartwifi.settings.SmartWifiSettings;

public class OptimizerManager{

	private static OptimizerManager instance = null;

	private Context context=null;

	private SmartWifiSettings smartWifiSettings;

	private SmartScreenSettings smartScreenSettings;

	private AutoSaverSettings autoSaverSettings;

	public static synchronized OptimizerManager getInstance(Context context){
		if(instance == null){
			instance = new OptimizerManager(context);
		}
		return instance;
	}

	private OptimizerManager(Context context){
		this.context=context;
		autoSaverSettings = AutoSaverSettings.getInstance(this.context);
		smartScreenSettings = SmartScreenSettings.getInstance(this.context);
		smartWifiSettings = SmartWifiSettings.getInstance(this.context);
	}



	public void refreshBatteryModes(){
		BatteryModel.getInstance(context).getOptimizerConfig().refreshScreenMode();
		BatteryModel.getInstance(context).getOptimizerConfig().refreshWifiMode();
	}

	/**
	 * The value is stored even when it is MAX_VALUE. Any other value enables smart screen in the
	 * config regardless of the auto saver flag.
	 */
	public void setScreenThreshold(int on_off){
		smartScreenSettings.setThreshold(on_off);
		if(on_off == Integer.MAX_VALUE) {
			BatteryModel.getInstance(context).getOptimizerConfig().setSmartScreenEnabled(false);
		}else
		{
			BatteryModel.getInstance(context).getOptimizerConfig().setSmartScreenEnabled(true);
		}
	}

	/**
	 * The stored flag is written first, so that while enabling the threshold getters below already
	 * mask the features the config disallows.
	 */
	public void setAutoSaverEnabled(boolean enabled)
	{
		autoSaverSettings.setAutoSaverEnabled(enabled);

		if(!enabled)
		{
			BatteryModel.getInstance(context).getOptimizerConfig().setSmartScreenEnabled(false);
			BatteryModel.getInstance(context).getOptimizerConfig().setSmartWifiEnabled(false);
		}else
		{
			// Uses the masked getter. With a stored threshold of 30 but smart screen disallowed,
			// the getter returns MAX_VALUE because the flag is already true, so smart screen stays
			// off.
			if(getSmartScreenThreshold()!= Integer.MAX_VALUE) {
				BatteryModel.getInstance(context).getOptimizerConfig().setSmartScreenEnabled(true);
			}

			if(getSmartWifiThreshold() != Integer.MAX_VALUE) {
				BatteryModel.getInstance(context).getOptimizerConfig().setSmartWifiEnabled(true);
			}
		}
	}

	public void setSmartScreenLevel(int level){
		smartScreenSettings.setLevel(level);
	}

	public void setMobileDataKeepEnabled(boolean enabled)
	{
		autoSaverSettings.setMobileDataKeepEnabled(enabled);
	}

	public boolean isAutoSaverEnabled()
	{
		return autoSaverSettings.isAutoSaverEnabled();
	}

	/**
	 * Follows the same pattern as setScreenThreshold: the interval is always stored, and only
	 * MAX_VALUE disables smart wifi in the config.
	 */
	public void setSmartWifiThreshold(int interval){
		smartWifiSettings.setCheckInterval(interval);
		if(interval == Integer.MAX_VALUE) {
			BatteryModel.getInstance(context).getOptimizerConfig().setSmartWifiEnabled(false);
		}else
		{
			BatteryModel.getInstance(context).getOptimizerConfig().setSmartWifiEnabled(true);
		}
	}

	public boolean isMobileDataKeepEnabled()
	{
		return autoSaverSettings.isMobileDataKeepEnabled();
	}

	public int getSmartScreenThreshold() {
		int s_s = smartScreenSettings.getThreshold();

		// With the auto saver off, the stored threshold is returned unmasked even when the config
		// disallows smart screen.
		if (s_s != Integer.MAX_VALUE && !BatteryModel.getInstance(context).getOptimizerConfig().isSmartScreenAllowed()) {
			if (isAutoSaverEnabled()) {
				s_s = Integer.MAX_VALUE;
			}
		}
		return s_s;
	}

	public void setSmartWifiLevel(int level){
		smartWifiSettings.setResumeInterval(level);
	}

	public int getSmartScreenLevel() {
		return smartScreenSettings.getLevel();
	}

	public int getSmartWifiThreshold() {
		int s_w = smartWifiSettings.getCheckInterval();
		// Masked the same way as the screen threshold: a disallowed feature reads as MAX_VALUE
		// only while the auto saver is enabled.
		if(s_w != Integer.MAX_VALUE && !BatteryModel.getInstance(context).getOptimizerConfig().isSmartWifiAllowed()) {
			if (isAutoSaverEnabled()) {
				s_w = Integer.MAX_VALUE;
			}
		}
		return s_w;
	}

	public int getSmartWifiLevel() {
		return smartWifiSettings.getResumeInterval();
	}
}
