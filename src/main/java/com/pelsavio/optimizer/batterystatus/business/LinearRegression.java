/*
 * Fits a least-squares line of y on x over up to 1000 stored points, keeping running sums for the
 * means. fit recomputes slope and intercept from all the points. updatePrediction then builds an
 * estimate from the fit and the supplied prior averages, and getEstimate returns it.
 */
package com.pelsavio.optimizer.batterystatus.business;

public class LinearRegression
{
	private static final String TAG = "h";
	
	private int count;
	/**
	 * Capacity is fixed, so adding a 1001st sample without clear throws
	 * ArrayIndexOutOfBoundsException.
	 */
	double[] xs = new double[1000];
	double[] ys = new double[1000];
	
	private double sumX;
	private double sumXX;
	private double sumY;
	
	private double slope;
	private double intercept;
	
	private double smoothedSlope;
	private double lastEstimate;
	
	public LinearRegression() {
		resetSums(0);
	}
	
	/**
	 * Maps x to a fraction of duration: under 1 gives 0, under 20 a quarter, under 50 half, and
	 * otherwise the whole. For example, x 30 with duration 8000 gives 4000.
	 */
	public static double dampen(double x, double duration)
	{
		if(x < 1.0)
			return 0.0;
		else {
			if(x < 20.0)
				return duration / 4.0;
			else {
				if(x < 50.0)
					return duration / 2.0;
			}
		}
		
		return duration;
	}
	
	private void resetSums(int newCount) {
		count = newCount;
		sumX = 0;
		sumY = 0;
		sumXX = 0;
		slope = 0;
		intercept = 0;
		smoothedSlope = 0;
		lastEstimate = 0;
	}
	
	private void accumulate(double x, double y) {
		sumX += x;
		sumXX += x * x;
		sumY += y;
	}
	
	public void clear() {
		for(int i=0; i<count; i++) {
			xs[i] = 0;
			ys[i] = 0;
		}
		resetSums(0);
	}
	
	public void addSample(int x, long y) {
		xs[count] = x;
		ys[count] = y;
		count++;
		accumulate(x, y);
	}
	
	/**
	 * With no samples the means are NaN. When every x is equal, sxx is zero and the slope follows
	 * double division rules.
	 */
	public void fit() {
		double meanX = sumX / count;
		double meanY = sumY / count;
		
		double sxx = 0;
		double sxy = 0;
		for(int i=0; i<count; i++) {
			sxx += ((xs[i] - meanX)) * ((xs[i] - meanX));
			sxy += ((xs[i] - meanX)) * ((ys[i] - meanY));
		}
		slope = sxy / sxx;
		intercept = meanY - (slope * meanX);
	}
	
	public void updatePrediction(double slopeFromDuration, double totalFromDuration) {
		double result = 0;
		if(count <= 5) {
			if(count <= 0)
				return;
			smoothedSlope = slope;
			// With five or fewer points the fit is ignored, and the prior total is dampened by the
			// last x.
			result = dampen(xs[count - 1], totalFromDuration);
		} else {
			if (count > 75) {
				smoothedSlope = slope;
				result = intercept;
			} else {
				// The pull toward the prior slope fades with count: at 6 points the weight is 0.9
				// * (70/75)^2 ≈ 0.78, and at 75 it is about 0.00016.
				smoothedSlope = slope + ((slopeFromDuration - slope) * 0.9 * Math.pow((76.0 - count) / 75.0, 2.0));
				// Evaluates the fitted line at the middle sample's x, then passes a line with the
				// smoothed slope through that point.
				double meanY = slope * xs[count / 2] + intercept;
				result = meanY - (smoothedSlope * xs[count / 2]);
			}
		}
		
		lastEstimate = result;
	}
	
	public double getSlope() {
		return slope;
	}
	
	public double getIntercept() {
		return intercept;
	}
	
	public double getEstimate()
	{
		return lastEstimate;
	}
}
