/*
 * Estimates seconds left to a full 100 from battery level changes, with one set of fields for the
 * discharge path and one for the charge path. estimate* starts a session: it loads the stored
 * seconds-per-full-span rate if one is saved and returns (100 - level) * rate / 100. update* is
 * then called per reading. An unchanged level counts the estimate down by elapsed seconds. A rise
 * measures the seconds per level step and folds it into a weighted running rate, which is
 * persisted once 30 updates accumulate. Both paths share lastLevel and currentLevel.
 */
package com.pelsavio.optimizer.batterystatus.business;

import android.os.SystemClock;
import com.pelsavio.optimizer.preferences.PreferenceManager2;

public class RemainingTimeEstimator
{
	//基礎設定
	private final long defaultDischargeSeconds = 18000L;
	private final long defaultChargeSeconds = 7200L;

	private final int fullLevel = 100;
	
	/**
	 * Remaining values are seconds of elapsedRealtime; the rates are seconds for a full 0–100
	 * span, so the default 18000 with level 40 gives 60 * 18000 / 100 = 10800.
	 */
	long dischargeRemaining = 0;//unit: second
	long chargeRemaining = 0;
	
	boolean dischargeFresh = true;
	boolean chargeFresh = true;
	/**
	 * Weight given to the current rate when blending in a new sample; it rises to 40 once a stored
	 * rate is loaded.
	 */
	private int dischargeSamples = 20;
	private int chargeSamples = 20;
	private long dischargeSecondsPerPercent = defaultDischargeSeconds;
	private long chargeSecondsPerPercent = defaultChargeSeconds;
	private int lastLevel = fullLevel; //0-100
	private int newLevel;
	private int currentLevel = 0;
	//unit: second
	private long dischargeStartSec = 0;
	private long nowSec = 0;
	private long dischargeLastSec = 0;
	
	private long chargeStartSec = 0;
	private long nowChargeSec = 0;
	private long chargeLastSec = 0;
	private long dischargeRateSum = 0;
	private long chargeRateSum = 0;
	private int  dischargeUpdates = 0;
	private int  chargeUpdates    = 0;
	private boolean dischargeTracking = false;
	private boolean chargeTracking = false;
	//若計算的時間比60秒內還小，則顯示為60秒
	private long clampToMinute(long seconds) {
		if (seconds < 60)
		{
			return 60L;
		}else{
			return seconds;
		}
	}
	public long estimateDischarge(BatteryState state)
	{
		dischargeTracking   = false;
		dischargeRateSum    = 0;
		dischargeUpdates    = 0;
		
		// The stored value read here is the one updateDischarge writes after 30 rate updates.
		if(PreferenceManager2.getUsbChargingRemainingTime() != 0)
		{
			dischargeSecondsPerPercent = PreferenceManager2.getUsbChargingRemainingTime();
			dischargeSamples = 40;
		}

		dischargeStartSec   = SystemClock.elapsedRealtime()/1000;
		dischargeLastSec    = dischargeStartSec;
		lastLevel = state.getLevel();
		currentLevel = lastLevel;
		dischargeRemaining  = ((fullLevel - currentLevel) *dischargeSecondsPerPercent)/100L;
        return clampToMinute(dischargeRemaining);
        
	}
	public long estimateCharge(BatteryState state)
	{
		chargeTracking   = false;
		chargeRateSum    = 0;
		chargeUpdates    = 0;
		
		if(PreferenceManager2.getAcChargingRemainingTime() != 0)
		{
			chargeSecondsPerPercent = PreferenceManager2.getAcChargingRemainingTime();
			chargeSamples = 40;
		}
		chargeStartSec = SystemClock.elapsedRealtime()/1000;
		chargeLastSec  = chargeStartSec;
		lastLevel = state.getLevel();
		currentLevel = lastLevel;
		chargeRemaining = ((fullLevel - currentLevel) * chargeSecondsPerPercent)/100L;
        return clampToMinute(chargeRemaining);
        
	}
	public long updateDischarge(BatteryState state)
	{
		newLevel = state.getLevel();
        if(lastLevel == newLevel)
        {
        	lastLevel = state.getLevel();
        	nowSec = SystemClock.elapsedRealtime()/1000;
        	currentLevel    = lastLevel;
			long remaining = 0;
			// Counts the estimate down by seconds since the previous call; a negative result is
			// kept and shown as 60 by clampToMinute.
			remaining = dischargeRemaining -(nowSec -dischargeLastSec);
			if (remaining>120000){
				dischargeRemaining = remaining;
            }
        	dischargeLastSec = nowSec;
        	dischargeRemaining = remaining;
        	
        }else if(newLevel > lastLevel){
        	if(dischargeTracking) {
    			nowSec   = SystemClock.elapsedRealtime()/1000;
    			dischargeLastSec    = nowSec;
    			currentLevel    = newLevel;
    			int delta = currentLevel - lastLevel;
    	
    			// Scales the interval to a full span: 600 s for a 2-level rise gives 600 * 100 / 2
    			// = 30000.
    			long rateSample = ((nowSec - dischargeStartSec) * 100)/delta;
    			dischargeRateSum += rateSample;
    			// Weighted integer average: (18000 * 20 + 30000) / 21 = 18571, and each sample
    			// then weighs slightly less.
    			dischargeSecondsPerPercent = (dischargeSecondsPerPercent * dischargeSamples + rateSample)/(dischargeSamples + 1);
    			dischargeSamples++;
    			// Remaining for the new level, e.g. level 42 gives 18571 * 58 / 100 = 10771.
    			long durationAdjustRatio = (dischargeSecondsPerPercent *(fullLevel - currentLevel))/100L;
    			dischargeStartSec = nowSec;
    			lastLevel = newLevel;
    			dischargeRemaining = durationAdjustRatio;
    			dischargeUpdates++;
    			// From the 30th update on, every rise rewrites the stored rate with the mean of
    			// all rate samples in this session.
    			if(dischargeUpdates >= 30) {
    				PreferenceManager2.setUsbChargingRemainingTime(dischargeRateSum / dischargeUpdates);
    			}
    			
    			return clampToMinute(dischargeRemaining);
        	}else{
        		// The first rise only starts the clock, so measured intervals always begin at a
        		// level change.
        		lastLevel = newLevel;
        		dischargeStartSec = SystemClock.elapsedRealtime()/1000;
        		dischargeTracking = true;
        	}
        }
        // A falling level changes nothing and returns the current estimate.
        return clampToMinute(dischargeRemaining);
	}
	public long updateCharge(BatteryState state)
	{
		newLevel = state.getLevel();
        if(lastLevel == newLevel)
        {
        	lastLevel = state.getLevel();
        	nowChargeSec = SystemClock.elapsedRealtime()/1000;
        	currentLevel    = lastLevel;
			long remaining = 0;
			// Same countdown as the discharge path, using the charge fields.
			remaining = (chargeRemaining -(nowChargeSec -chargeLastSec));
			if(remaining > 120000)
			{
				chargeRemaining = remaining;
			}
        	chargeLastSec = nowChargeSec;
        	chargeRemaining = remaining;
        	
        }else if(newLevel > lastLevel ){
        	if(chargeTracking) {
    			nowChargeSec   = SystemClock.elapsedRealtime()/1000;
    			chargeLastSec    = nowChargeSec;
    			currentLevel     = newLevel;

    			int delta = currentLevel - lastLevel;
    			
    			// Same full-span scaling and blending as the discharge path, seeded from 7200
    			// seconds.
    			long rateSample = ((nowChargeSec - chargeStartSec) * 100)/delta;
    			chargeRateSum += rateSample;
    			chargeSecondsPerPercent = (chargeSecondsPerPercent * chargeSamples + rateSample) / (chargeSamples + 1);
    			chargeSamples++;
        			
        		long durationAdjustRatio =  (chargeSecondsPerPercent *(fullLevel - currentLevel))/100L;
        		chargeStartSec= nowChargeSec;
        			
        		lastLevel = newLevel;
        			
        		chargeRemaining = durationAdjustRatio;
        		chargeUpdates++;
        		if(chargeUpdates >= 30) {
        			PreferenceManager2.setAcChargingRemainingTime(chargeRateSum / chargeUpdates);
        		}

        			
        		return clampToMinute(chargeRemaining);
        	
        	}else{
        		lastLevel = newLevel;
        		chargeStartSec = SystemClock.elapsedRealtime()/1000;
        		chargeTracking = true;
        	}
        }
        return clampToMinute(chargeRemaining);
	}
	
}
