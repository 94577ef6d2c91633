package com.pelsavio.billingsecurity.model;

/**
 * A scanned billing app; type 1 is the finance category, 0 any other.
 */
public class AppRecord {
	public String packageName;
	public int type;
}
