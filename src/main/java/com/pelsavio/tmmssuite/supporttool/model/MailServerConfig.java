package com.pelsavio.tmmssuite.supporttool.model;

public class MailServerConfig {
	private String account;
	private String address;
	private String port;
	private int securityMode;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setSecurityMode(int securityMode) {
		this.securityMode = securityMode;
	}
}
