package com.pelsavio.billingsecurity.model;

/**
 * An app the user trusts over a protected app; the approved date is the creation time.
 */
public class ApprovedApp {

	private String appName;
	private String packageName;
	private long approvedDate;

	public ApprovedApp() {
	}

	public ApprovedApp(String appName, String packageName) {
		this.appName = appName;
		this.packageName = packageName;
		this.approvedDate = System.currentTimeMillis();
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getApprovedDate() {
		return approvedDate;
	}

	public void setApprovedDate(long approvedDate) {
		this.approvedDate = approvedDate;
	}
}
