package com.pelsavio.tmmssuite.supporttool.report.factory;

import com.pelsavio.tmmssuite.supporttool.report.sender.ReportSender;
import com.pelsavio.tmmssuite.supporttool.report.sender.SftpReportSender;

/**
 * The sender for a transfer type; null for a type no sender handles.
 */
public class ReportSenderFactory {
	public static ReportSender create(String type) {
		if ("SFTP".equalsIgnoreCase(type)) {
			return new SftpReportSender();
		}
		return null;
	}
}
