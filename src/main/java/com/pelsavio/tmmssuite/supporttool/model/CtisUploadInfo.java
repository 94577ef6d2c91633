package com.pelsavio.tmmssuite.supporttool.model;

/**
 * What the upload service is told about one log file. The account identifies the endpoint, the
 * platform names the OS and the note goes as the additional info.
 */
public class CtisUploadInfo {
	private String account;
	private String productName;
	private String productVersion;
	private String note;
	private String platform;
	private String osVersion;
	private String fileName;
	private String fileSize;
	private String startDatetime;
	private String endDatetime;

	public String getEndpointId() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getAdditionalInfo() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getOsName() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getLogFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLogFileLength() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getStartDatetime() {
		return startDatetime;
	}

	public void setStartDatetime(String startDatetime) {
		this.startDatetime = startDatetime;
	}

	public String getEndDatetime() {
		return endDatetime;
	}

	public void setEndDatetime(String endDatetime) {
		this.endDatetime = endDatetime;
	}
}
