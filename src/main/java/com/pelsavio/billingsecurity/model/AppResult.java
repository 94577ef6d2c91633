/*
 * Holds one scanned app's package name, display label, per-category detection counts (PUA, fake,
 * ransomware, malware) and a millisecond timestamp, all read and written through getters and
 * setters.
 */
package com.pelsavio.billingsecurity.model;

public class AppResult {

	private String packageName;
	private String label;
	private int puaCount;
	private int fakeCount;
	private int ransomwareCount;
	private int malwareCount;
	private long timestamp;
	
	/**
	 * Leaves the name and label null and every number at zero.
	 */
	public AppResult() {

	}
	
	
	/**
	 * Starts all counts at zero and stamps the current wall-clock time in milliseconds;
	 * setTimestamp can overwrite that value later.
	 */
	public AppResult(String pkgName, String label) {
		this.packageName = pkgName;
		this.label = label;
		this.puaCount = 0;
		this.fakeCount = 0;
		this.ransomwareCount = 0;
		this.malwareCount = 0;
		this.timestamp = System.currentTimeMillis();
	}

	public String getPackageName() {
		return packageName;
	}
	
	public void setPuaCount(int puaCount) {
		this.puaCount = puaCount;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
	
	public void setFakeCount(int fakeCount) {
		this.fakeCount = fakeCount;
	}

	public int getPuaCount() {
		return puaCount;
	}

	public void setRansomwareCount(int ransomwareCount) {
		this.ransomwareCount = ransomwareCount;
	}

	public int getFakeCount() {
		return fakeCount;
	}

	public void setMalwareCount(int malwareCount) {
		this.malwareCount = malwareCount;
	}

	public int getRansomwareCount() {
		return ransomwareCount;
	}

	public int getMalwareCount() {
		return malwareCount;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
