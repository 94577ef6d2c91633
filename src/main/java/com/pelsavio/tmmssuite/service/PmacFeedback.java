/*
 * A GET job with no Wi-Fi or charging requirement and a fixed group name; its response handler
 * logs the reply and deletes this job's record from the job store.
 */
package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.core.sys.Logger;

public class PmacFeedback extends HTTPGetJob {
	public static final String TAG = ServiceConfig.makeLogTag(PmacFeedback.class);

	public PmacFeedback (Boolean requirePersistent, String url, String jobName) {
		super(requirePersistent, false, false,
			"com.pelsavio.tmmssuite.start.PmacFeedback", null, null, url, jobName);
	}
	
	/**
	 * Returns null because nothing is parsed from the reply.
	 */
	@Override
	protected String processResponseBody(String response)
			throws ResponseDecodingException, ServiceErrorException {
		Logger.debug(TAG, "Pmac feedback response " + response);
		serviceDelegate.jobStore.deleteJob(jobID);
		return null;
	}
}
