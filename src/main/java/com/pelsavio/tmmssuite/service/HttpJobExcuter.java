package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.core.sys.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Sends a job's request and returns the answer body; an HTTP status other than 200 becomes ServiceErrorException(1000 + status). */
public class HttpJobExcuter {
    public static final String TAG = ServiceConfig.makeLogTag(HttpJobExcuter.class);
    private static final int TIMEOUT_MS = 30000;
    private static final Map<String, HttpUriRequest> running = new ConcurrentHashMap<String, HttpUriRequest>();
    private static final CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
            .setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build()).build();

    public static String execute(HttpUriRequest request, String jobId) throws IOException, ServiceErrorException {
        running.put(jobId, request);
        try {
            Logger.info(TAG, request.getMethod() + " " + request.getURI() + " for job " + jobId);
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status != 200) {
                Logger.warn(TAG, "HTTP " + status + " for job " + jobId + ": " + body);
                throw new ServiceErrorException(1000 + status, status);
            }
            return body;
        } finally {
            running.remove(jobId);
        }
    }

    public static void abortRunningRequsts() {
        for (HttpUriRequest request : running.values()) {
            request.abort();
        }
        running.clear();
    }
}
