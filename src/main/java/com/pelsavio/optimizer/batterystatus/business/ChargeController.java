package com.pelsavio.optimizer.batterystatus.business;

/**
 * Estimates the battery time left from the samples it is given.
 */
public interface ChargeController {
	long getEstimateFor(int percent);

	long adjustEstimate(int percent, float adjust);

	void reset();

	void onSample(BatteryState state);
}
