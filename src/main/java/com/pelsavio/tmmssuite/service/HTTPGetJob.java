package com.pelsavio.tmmssuite.service;

import org.apache.http.client.methods.HttpGet;

import java.io.IOException;

/**
 * A GET job. It runs through HTTPPostJob's execute(), so retries, error codes and delegates are the
 * same as for POST jobs; only the request differs.
 */
public abstract class HTTPGetJob extends HTTPPostJob {
    protected HttpGet request = null;

    public HTTPGetJob(Boolean isRetryWhenPossible, Boolean requireNetwork, Boolean requireWakeLock,
            String startJobIntentAction, String onSuccessIntentAction, String onErrorIntentAction, String url, String jobID) {
        super(isRetryWhenPossible, requireNetwork, requireWakeLock, startJobIntentAction, onSuccessIntentAction,
                onErrorIntentAction, url, jobID);
        request = new HttpGet(url);
    }

    /** The URL is set later with setRequest. */
    public HTTPGetJob(Boolean isRetryWhenPossible, Boolean requireNetwork, Boolean requireWakeLock,
            String startJobIntentAction, String onSuccessIntentAction, String onErrorIntentAction, String jobID) {
        this(isRetryWhenPossible, requireNetwork, requireWakeLock, startJobIntentAction, onSuccessIntentAction,
                onErrorIntentAction, "", jobID);
    }

    protected void setRequest(String url) {
        jobURL = url;
        request = new HttpGet(url);
    }

    @Override
    protected String genRequestString() {
        return null;
    }

    @Override
    protected void internalExcute() throws ServiceErrorException, IOException, org.json.JSONException, ResponseDecodingException {
        try {
            processResponseBody(HttpJobExcuter.execute(request, jobID));
            happenException = false;
            NetworkJobManager.resetBackoffMs();
        } finally {
            request.abort();
        }
    }
}
