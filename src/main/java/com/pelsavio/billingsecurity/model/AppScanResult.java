package com.pelsavio.billingsecurity.model;

import com.pelsavio.tmmssuite.antimalware.scan.ScanResult2;

/**
 * Cloud reputation of one package: its category and, for category 1, whether it is the original
 * app (isOri -1 marks a fake) with the original label and URL.
 */
public class AppScanResult extends ScanResult2 {
	public String packageName;
	public boolean success;
	public int category;
	public int isOri;
	public String oriLabel;
	public String oriUrl;
}
