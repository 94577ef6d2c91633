/*
 * Turns successive battery levels into a remaining-time estimate in milliseconds. onSample feeds
 * each falling level, paired with the seconds since the first sample, into LinearRegression and
 * fits a line. It blends the fit with the long-run averages held by SampleAverager and adds the
 * SlidingWindow total. advancePhase counts samples and, at the 50th and 70th, pushes the fitted
 * slope and intercept into SampleAverager, which persists them through PreferenceManager2. reset
 * closes a run: the next onSample starts a fresh regression, and the next getEstimateFor
 * recomputes its cached value.
 */
package com.pelsavio.optimizer.batterystatus.business;

import android.os.SystemClock;
import com.pelsavio.optimizer.preferences.PreferenceManager2;

public class ChargeEstimator implements ChargeController
{
	private static final String TAG = "b";
	public final long ACTIVE_CODE = 85572L;
	
	private long estimateMs;
	private boolean firstRun;
	
	private int level;
	private long currentTime;
	
	private int lastLevel;
	private long lastEstimateTime;
	private long lastSampleTime;
	
	private SampleAverager averager;
	private LinearRegression regression;
	private SlidingWindow history;
	private int phase;
	private int sampleCount;
	
	private boolean needsEstimate;
	
	private boolean useFixedTime;
	private long fixedTime;
	
	public ChargeEstimator() {
		firstRun = true;
		needsEstimate = true;
		useFixedTime = false;
	}
	
	/**
	 * Caps the base at 342288 before scaling, so base 400000 with percent 50 gives 342288 * 50 /
	 * 100 = 171144.
	 */
	private long scaleByPercent(double base, int percent) {
		if(base > 342288.0)
			base = 342288.0;
		return (long)(base * (double)percent / 100.0);
	}
	
	/**
	 * Only a falling line (negative slope) with a positive intercept reaches the averager; any
	 * other fit leaves the stored averages untouched.
	 */
	private void updateModel(boolean doNotify) {
		if(regression != null) {
			double slope = regression.getSlope();
			double intercept = regression.getIntercept();
			if(slope < 0.0 && intercept > 0.0)
			{
				if(doNotify)
					averager.pushAndNotify(slope, intercept);
				else
					averager.push(slope, intercept);
				averager.commit();
			}
		}
	}
	
	private void updateModelFallback() {
		if(regression != null)
		{
			double slope = regression.getSlope();
			double intercept = regression.getIntercept();
			if(slope < 0.0 && intercept > 0.0)
			{
				averager.replaceLast(slope, intercept);
				averager.commit();
			}
		}
	}
	
	/**
	 * Each accepted sample pushes a zero into history, so an adjustment added by adjustEstimate
	 * leaves the window after ten more samples.
	 */
	private void advancePhase() {
		history.push(0.0);
		sampleCount++;
		
		// The 50th-sample push happens only while the feedback flag read by isSupplyConnected is
		// false, and pushAndNotify then sets it. At sample 70, a run already in phase 1 overwrites
		// that entry instead of adding a second one.
		if(sampleCount == 50 && !averager.isSupplyConnected()) {
			if(phase == 0) {
				updateModel(true);
				phase = 1;
			}
		} else if(sampleCount == 70) {
			if(phase == 1)
				updateModelFallback();
			else
				updateModel(false);
			phase = 2;
		}
	}
	
	private void initialize() {
		if(averager == null)
			averager = new SampleAverager();
		phase = 0;
		
		if(history == null)
			history = new SlidingWindow();
		// Starts at 1 because the sample added below is the run's first point.
		sampleCount = 1;
		
		if(regression == null)
			regression = new LinearRegression();
		else
			regression.clear();
		
		// lastSampleTime is set only here, so every later y value counts seconds from the start of
		// the run.
		lastSampleTime = currentTime;
		regression.addSample(level, 0);
		
		lastEstimateTime = currentTime;
		lastLevel = level;
		firstRun = false;
	}
	
	@Override
	public long getEstimateFor(int percent)
	{
		// The value is cached until reset sets needsEstimate again. Calls in between return the
		// same number, whatever percent they pass.
		if(needsEstimate) {
			if(averager == null)
				averager = new SampleAverager();
			// The percent also picks the dampening: percent 30 uses half the averaged seconds, and
			// percent 10 uses a quarter.
			estimateMs = scaleByPercent(LinearRegression.dampen(percent, averager.getAverageSeconds()), percent);
			needsEstimate = false;
		}
		return estimateMs;
	}
	
	@Override
	public long adjustEstimate(int percent, float adjust)
	{
		long delta = 0;
		
		// While charging, the result is the stored duration scaled by the current battery volume.
		// The adjustment is only recorded as a delta and not applied to the returned value.
		if(PreferenceManager2.isInCharging()) {
			long val = (long)(PreferenceManager2.getBeta0Duration() * (double)PreferenceManager2.getCurrentBatteryVolume() / 100.0);
			delta = (long)(val * (100 + adjust) / 100) - val;
			
			PreferenceManager2.setBatteryDurationImproved(delta);
			return val;
		}
		else {
			long est = getEstimateFor(percent);
			// A positive adjust scales up, and a negative one divides instead: est 1000 with
			// adjust -25 gives 1000 * 100 / 125 = 800.
			if(adjust >= 0)
				estimateMs = (long)(est * (100 + adjust) / 100);
			else
				estimateMs = (long)(est * 100.0f / (100 - adjust));
			delta = estimateMs - est;
			
			PreferenceManager2.setBatteryDurationImproved(delta);
			// Adding the delta to history's newest slot carries the adjustment into the totals of
			// later onSample estimates.
			if(percent != 0 && (history != null)) {
				history.addToLast(delta);
			}
			return estimateMs;
		}
	}
	
	@Override
	public void reset()
	{
		// A run longer than 70 samples folds its final fit into the averager before the next run
		// starts.
		if(sampleCount > 70) {
			if(phase == 2)
				updateModelFallback();
			else
				updateModel(false);
			phase = 3;
		}
		firstRun = true;
		needsEstimate = true;
	}
	
	@Override
	public void onSample(BatteryState state)
	{
		if(state == null)
			return;
		
		level = state.getLevel();
		currentTime = useFixedTime ? fixedTime : SystemClock.elapsedRealtime();
		if(firstRun) {
			initialize();
			return;
		}
		// A level that is unchanged or higher than the last accepted one adds no point.
		if(lastLevel <= level)
			return;
		
		regression.addSample(level, (long)((float)(currentTime - lastSampleTime) / 1000));
		regression.fit();
		if(regression.getSlope() >= 0.0)
			return;
		
		regression.updatePrediction(averager.getAverageRate(), averager.getAverageSeconds());
		// Scales the regression's estimate by the current level, capped like getEstimateFor. A
		// negative result discards the sample without advancing the phase.
		long durationToNext = scaleByPercent(regression.getEstimate(), level);
		if(durationToNext < 0)
			return;
		
		advancePhase();
		estimateMs = (long)(durationToNext + history.getTotal());
		
		lastEstimateTime = currentTime;
		lastLevel = level;
	}

}
