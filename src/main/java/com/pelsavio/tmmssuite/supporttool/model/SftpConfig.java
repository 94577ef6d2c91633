package com.pelsavio.tmmssuite.supporttool.model;

import java.io.File;

/**
 * The server a log file is uploaded to, and the file of the current upload.
 */
public class SftpConfig {
	private String host;
	private int port;
	private String account;
	private String password;
	private String defaultFolder;
	private String uploadPath;
	private File uploadFile;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDefaultFolder() {
		return defaultFolder;
	}

	public void setDefaultFolder(String defaultFolder) {
		this.defaultFolder = defaultFolder;
	}

	/** The folder given by the support-token answer; the default folder until one is given. */
	public String getUploadPath() {
		return uploadPath != null ? uploadPath : defaultFolder;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public File getUploadFile() {
		return uploadFile;
	}

	public void setUploadFile(File uploadFile) {
		this.uploadFile = uploadFile;
	}
}
