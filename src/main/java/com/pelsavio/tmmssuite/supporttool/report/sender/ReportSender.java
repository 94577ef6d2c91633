package com.pelsavio.tmmssuite.supporttool.report.sender;

import android.content.Context;

import com.pelsavio.tmmssuite.supporttool.model.CommDataObject;

import java.io.File;

/**
 * Sends one report file the way the communication data says.
 */
public abstract class ReportSender {
	protected Context context;
	protected File reportFile;
	protected CommDataObject commData;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setReportFile(File reportFile) {
		this.reportFile = reportFile;
	}

	public void setCommData(CommDataObject commData) {
		this.commData = commData;
	}

	/** @return true when the file has arrived */
	public abstract boolean send();
}
