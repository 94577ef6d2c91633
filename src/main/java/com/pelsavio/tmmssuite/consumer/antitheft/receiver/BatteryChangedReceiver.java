/*
 * Handles battery-change broadcasts. While charging above 50% with the keyguard unlocked, it
 * starts a pending delayed malware scan. When the lost-device service is active and the device is
 * on battery at exactly 20, 10 or 5 percent, it uploads the location with that level's alert id.
 * Each level alerts at most once per ten minutes. The static lastNotified map holds per-level
 * alert ids and times across receiver instances.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LocationUploader;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.HashMap;

public class BatteryChangedReceiver extends BroadcastReceiver {
	/**
	 * 60 × 10 × 1000 = 600,000 ms, ten minutes.
	 */
	private final long	notifyIntervalMillis	= 60 * 10 * 1000; //minimum time to notify the same alert event again
	
	enum Level {FIVE_PERCENT, TEN_PERCENT, TWENTY_PERCENT}
	
	class Record {
		public String alertId = null;
		public long lastTime = 0;
			
		public Record(final String alertId, final long lastTime) {
			this.alertId  = alertId;
			this.lastTime = lastTime;
		}
	}
	
	/**
	 * Static so timings persist between broadcasts; initThresholds fills it once per process.
	 */
	private static HashMap<Level, Record> lastNotified = new HashMap<Level, Record>();
	private static boolean thresholdsInitialized = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == context || null == intent || null == intent.getAction()) {
			return;
		}
		
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			Logger.debug("BatteryChangedReceiver got an ACTION_BATTERY_CHANGED");
		} else {
			return;
		}
		
		int plugged = intent.getIntExtra("plugged", 0);
		int rawLevel = intent.getIntExtra("level", 0);
		int scale = intent.getIntExtra("scale", 0);
		
		int percent = computePercent(rawLevel, scale);
		
		Logger.verbose("BatteryChangedReceiver, plugged: " + plugged + ", percent: " + percent);
		
		// plugged > 0 means the device is charging; the scan waits for that and more than 50%
		// battery.
		if (AppPrefs.getDelayScanForPatternUpdate() &&
		    !ViewUtil.isKeyguardLocked(context) && 
		    plugged > 0 && percent > 50) {
		    // start the delayed scan while charging with enough battery
		    ScanAgent scanAgent = ScanAgent.getOrCreateInstance(65535);
		    // A scan is started only if the agent exists and is not already running.
		    if (scanAgent != null && !scanAgent.isRunning()) {
                ScanViewModelFactory.createVirusScanner(context).startScan();
		        scanAgent.startManualScan();
            }
            
		}
		
		// Battery alerts apply only while isLdpServiceActive holds.
		if (false == AntitheftHelper.isLdpServiceActive()) {
			return;
		}
		
		// Initializes records for battery thresholds we care about on first use.
		if (!thresholdsInitialized) {
			initThresholds();
			thresholdsInitialized = true;
		}
				
		// No notification while the device is being charged.
		if (0 != plugged) {  // means device is being charged now
			Logger.info("device is being charged, return");
			return;
		}
		
		Level notifyLevel = null;
		// Only exact values trigger; a reading that goes from 21 straight to 19 produces no alert.
		if (20 == percent) {
			notifyLevel = Level.TWENTY_PERCENT;
		} else if (10 == percent) {
			notifyLevel = Level.TEN_PERCENT;
		} else if (5 == percent) {
			notifyLevel = Level.FIVE_PERCENT;
		} else {
			return;
		}
		
		long timestamp = System.currentTimeMillis();

		if (!shouldNotify(notifyLevel, timestamp)) {
			return;
		}

		Logger.info("device battery percent: " + percent);
		recordNotify(notifyLevel, timestamp);
		if (lastNotified.get(notifyLevel) != null) {
			LocationUploader.uploadLocation(context, lastNotified.get(notifyLevel).alertId);
		}
	}
	
	/**
	 * Usually raw × 100 / scale, truncated; e.g. raw 45, scale 50 gives 90. One device model on
	 * older releases uses ×10 instead, and scale 0 uses raw as is. Any result over 100 is divided
	 * by 10 until it fits, e.g. 850 gives 85.
	 */
	private int computePercent(int raw, int scale) {
    	float percent = 0;

    	if (0 != scale) {
	    	if (Build.DEVICE.equalsIgnoreCase("SCH-i909") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO && !Build.VERSION.RELEASE.equals("2.2.2")) {
	    		percent = (raw * 10.0F) / scale;
	    	} else {
	    		percent = (raw * 100.0F) / scale;
	    	}
    	} else {
    		percent = (raw * 100.0F) / 100.0F;
    	}
    	
    	int result = (int)percent;
    	
    	while(result > 100) {
    		result = result / 10;
    	}
    	
    	return result;
    }
	
	private void initThresholds() {
		lastNotified.put(Level.FIVE_PERCENT, new Record("ED006", 0));
		lastNotified.put(Level.TEN_PERCENT,  new Record("ED007", 0));
		lastNotified.put(Level.TWENTY_PERCENT, new Record("ED008", 0));
	}
	
	/**
	 * Elapsed time since the level's last alert; a negative value (clock moved back) allows the
	 * alert, and a missing record gives 0 and blocks it. With lastTime 0 from initThresholds, the
	 * first alert passes.
	 */
	private boolean shouldNotify(final Level level, final long timestamp) {
		long lastNotifyTime = 0;

		Record record = lastNotified.get(level);
		
		if (null != record) {
			lastNotifyTime = timestamp - record.lastTime;
		}
		
		if (lastNotifyTime < 0) {
			return true;
		}
		
		return lastNotifyTime < notifyIntervalMillis ? false : true;
	}

	/**
	 * Replaces the record with a new one that keeps the alert id and stores the new time; a level
	 * with no record is left alone.
	 */
	private void recordNotify(final Level level, final long timestamp) {
		Record result = lastNotified.get(level);
		if (null != result) {
			Record record = new Record(result.alertId, timestamp);
			lastNotified.put(level, record);
		}
	}
}
