/*
 * Keeps a ten-slot first-in, first-out list of longs, starting at all zeros. push appends and
 * drops the oldest slot. addToLast adds into the newest slot. getTotal re-sums all ten slots on
 * each call.
 */
package com.pelsavio.optimizer.batterystatus.business;

import java.util.LinkedList;
import java.util.List;

public class SlidingWindow
{
	private static final String TAG = "g";

	private List<Long> samples = new LinkedList<Long>();
	private double total;
	
	public SlidingWindow() {
		total = 0;
		reset();
	}
	
	private void reset() {
		samples.clear();
		for(int i=0; i<10; i++)
			samples.add(i, 0L);
	}
	
	public void computeTotal() {
		long result = 0;
		for(int i=0; i<10; i++)
			result += samples.get(i);
		total = result;
	}
	
	public void addToLast(double value)
	{
		long last = samples.get(9);
		// The value is truncated toward zero before it is added, so fractions are lost.
		samples.set(9, last + (long)value);
	}

	public double getTotal()
	{
		computeTotal();
		return total;
	}

	public void push(double duration)
	{
		samples.add((long)duration);
		samples.remove(0);
	}
	
}
