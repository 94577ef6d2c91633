package com.pelsavio.tmmssuite.supporttool.model;

/**
 * How a collected log leaves the device: the transfer type names the sender, and each sender reads
 * its own config.
 */
public class CommDataObject {
	private String transferType;
	private String defaultStartup = StartupMode.All.toString();
	private WebServiceConfig webServiceConfig;
	private MailServerConfig mailServerConfig;
	private SftpConfig sftpConfig;

	public void setTransferType(String transferType) {
		this.transferType = transferType;
	}

	public String getSenderType() {
		return transferType;
	}

	public String getDefaultStartup() {
		return defaultStartup;
	}

	public WebServiceConfig getWebServiceConfig() {
		return webServiceConfig;
	}

	public void setWebServiceConfig(WebServiceConfig webServiceConfig) {
		this.webServiceConfig = webServiceConfig;
	}

	public MailServerConfig getMailServerConfig() {
		return mailServerConfig;
	}

	public void setMailServerConfig(MailServerConfig mailServerConfig) {
		this.mailServerConfig = mailServerConfig;
	}

	public SftpConfig getSftpConfig() {
		return sftpConfig;
	}

	public void setSftpConfig(SftpConfig sftpConfig) {
		this.sftpConfig = sftpConfig;
	}

	/** The upload server: the SFTP server that the support token's path points into. */
	public SftpConfig getServerInfo() {
		return sftpConfig;
	}
}
