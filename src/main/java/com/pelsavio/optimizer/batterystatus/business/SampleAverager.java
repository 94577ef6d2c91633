/*
 * Keeps three-slot windows of duration and slope values, seeded from the persisted Beta0/Beta1
 * preferences, and reports their integer means. push shifts a new pair in, and replaceLast
 * overwrites the newest pair. commit writes the means back to preferences only when the duration
 * mean is within bounds.
 */
package com.pelsavio.optimizer.batterystatus.business;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import java.util.LinkedList;
import java.util.List;

public class SampleAverager
{
	private static final String TAG = "e";

	public final long maxSeconds = 599004L;
	public final long minSeconds = 1800L;
	
	private double averageSeconds;
	private double averageRate;
	
	private List<Long> secondsWindow = new LinkedList<Long>();
	private List<Long> rateWindow = new LinkedList<Long>();
	
	public SampleAverager() {
		reset();
	}

	private void reset() {
		averageSeconds = PreferenceManager2.getBeta0Duration();
		averageRate = PreferenceManager2.getBeta1Slope();
		secondsWindow.clear();
		rateWindow.clear();
		for(int i = 0; i < 3; i++) {
			// Seeding with the stored values means the first push averages two old entries with
			// one new one.
			secondsWindow.add(i, (long)averageSeconds);
			rateWindow.add(i, (long)averageRate);
		}
	}
	
	public void push(double x, double total) {
		secondsWindow.add((long)total);
		secondsWindow.remove(0);
		rateWindow.add((long)x);
		rateWindow.remove(0);
		
		long totalSeconds = 0;
		long totalRate = 0;
		for(int i=0; i < 3; i++) {
			totalSeconds += secondsWindow.get(i);
			totalRate += rateWindow.get(i);
		}
		
		// Integer division truncates: 1000 + 1000 + 1001 gives 3001 / 3 = 1000.
		averageSeconds = totalSeconds / 3;
		averageRate = totalRate / 3;
	}
	
	public boolean isSupplyConnected()
	{
		// Returns the preference flag that pushAndNotify sets, so it stays true after the first
		// notified push.
		return PreferenceManager2.isFeedbackInit();
	}
	
	public void commit() {
		//data validation
		if(averageSeconds > minSeconds && averageSeconds < maxSeconds) {
			PreferenceManager2.setBeta0Duration(averageSeconds);
			PreferenceManager2.setBeta1Slope(averageRate);
		}
	}

	public void replaceLast(double x, double y) {
		secondsWindow.set(2, (long)y);
		rateWindow.set(2, (long)x);
		
		long totalSeconds = 0;
		long totalRate = 0;
		for(int i=0; i < 3; i++) {
			totalSeconds += secondsWindow.get(i);
			totalRate += rateWindow.get(i);
		}
		
		averageSeconds = totalSeconds / 3;
		averageRate = totalRate / 3;
	}

	public double getAverageSeconds()
	{
		return averageSeconds;
	}

	public void pushAndNotify(double x, double total)
	{
		push(x, total);
		PreferenceManager2.setFeedbackInit(true);
	}

	public double getAverageRate()
	{
		return averageRate;
	}
	
}
