/*
 * Base for authenticated GET jobs that keeps HTTPGetJob's sending and only adds headers, signing a
 * path that is just the given url followed by the server constant.
 */
package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class OmegaGetAPI extends HTTPGetJob {
	public OmegaGetAPI(Boolean requirePersistent,
			Boolean requireWifi, Boolean requireCharging, String group,
			String tag, String id, String jobName) {
		super(requirePersistent, requireWifi, requireCharging, group, tag, id,
				jobName);
	}

    /**
     * The request id combines a timestamp with jobID and goes into both the header and the MAC
     * input; authorization joins scheme, access token and MAC without separators.
     */
    protected void customizeHeader(String url) {
      request.setHeader("Content-Type", "application/json;charset=utf-8");
      String request_id = new SimpleDateFormat("yyyyMMdd_HHmmsssss").format(new Date())+"-"+jobID;
      request.setHeader("omega-request-id", request_id);
        
      String authKey = ServiceUtil.access_token;
      String token_secret_key = ServiceUtil.token_secret_key;
      String path = url+ServiceConfig.HTTP_OMEGA_SERVER;
      String mac = ViewUtil.computeMac(token_secret_key+request_id, path);
      String authorization = "omega_auth2 "+authKey+mac;
      request.setHeader("authorization", authorization);
    }
}
