package com.pelsavio.billingsecurity.model;

/**
 * A threat report for one package, as kept in the MARS database.
 */
public class ReportStatus {
	public String packageName;
	public int source;
	public int status;
}
