package com.pelsavio.tmmssuite.supporttool.model;

public class WebServiceConfig {
	private String httpMethod;
	private String protocol;
	private String mailAccount;

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setMailAccount(String mailAccount) {
		this.mailAccount = mailAccount;
	}
}
