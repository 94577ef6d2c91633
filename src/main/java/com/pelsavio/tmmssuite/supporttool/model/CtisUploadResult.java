package com.pelsavio.tmmssuite.supporttool.model;

/**
 * The support token and upload path the server gave, and the server's answer to the completed upload.
 */
public class CtisUploadResult {
	private String token;
	private String uploadPath;
	private String uploadResult;

	public String getToken() {
		return token;
	}

	public void setSupportToken(String token) {
		this.token = token;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public String getUploadResult() {
		return uploadResult;
	}

	public void setCompleteResult(String uploadResult) {
		this.uploadResult = uploadResult;
	}
}
