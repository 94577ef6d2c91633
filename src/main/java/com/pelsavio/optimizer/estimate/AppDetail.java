package com.pelsavio.optimizer.estimate;

/**
 * Result of turning "Just a phone" off: whether mobile data came back and whether it failed to.
 */
public class AppDetail {
	final Connectivity connectivity;
	boolean mobileDataChanged;
	boolean mobileDataError;

	public AppDetail(Connectivity connectivity) {
		this.connectivity = connectivity;
	}

	public void setMobileDataChanged(boolean changed) {
		mobileDataChanged = changed;
	}

	public void setMobileDataError(boolean error) {
		mobileDataError = error;
	}
}
