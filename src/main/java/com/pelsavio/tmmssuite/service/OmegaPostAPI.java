/*
 * Base for authenticated POST jobs: HTTPPostJob does the sending, and this class adds only a JSON
 * content type, a per-request id header and a signed authorization header.
 */
package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class OmegaPostAPI extends HTTPPostJob {
	public OmegaPostAPI(Boolean requirePersistent,
			Boolean requireWifi, Boolean requireCharging, String group,
			String tag, String id, String url, String jobName) {
		super(requirePersistent, requireWifi, requireCharging, group, tag, id,
				url, jobName);
	}
	 
    /**
     * The signed path is URL_OMEGA_PATH, the account.credentials literal, the url and the server
     * constant; the other MAC argument is the token secret followed by the request id.
     */
    protected void customizeHeader(String url) {
      request.setHeader("Content-Type", "application/json;charset=utf-8");
      String request_id = new SimpleDateFormat("yyyyMMdd_HHmmsssss").format(new Date())+"-"+jobID;
      request.setHeader("omega-request-id", request_id);
        
      String authKey = ServiceUtil.access_token;
      String token_secret_key = ServiceUtil.token_secret_key;
      String path = ServiceConfig.URL_OMEGA_PATH+"account.credentials"+url+ServiceConfig.HTTP_OMEGA_SERVER;
      String mac = ViewUtil.computeMac(token_secret_key+request_id, path);
      String authorization = "omega_auth2 "+authKey+mac;
      request.setHeader("authorization", authorization);
    }
}
