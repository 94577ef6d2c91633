package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.core.sys.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends a job's request over HttpURLConnection and returns the answer body; an HTTP status other
 * than 200 becomes ServiceErrorException(1000 + status, status).
 */
public class HttpJobExcuter {
    public static final String TAG = ServiceConfig.makeLogTag(HttpJobExcuter.class);
    private static final int TIMEOUT_MS = 30000;
    private static final Map<String, HttpURLConnection> running = new ConcurrentHashMap<String, HttpURLConnection>();

    public static String execute(HttpUriRequest request, String jobId) throws IOException, ServiceErrorException {
        Logger.info(TAG, request.getMethod() + " " + request.getURI() + " for job " + jobId);
        HttpURLConnection conn = (HttpURLConnection) request.getURI().toURL().openConnection();
        running.put(jobId, conn);
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(request.getMethod());
            for (Header h : request.getAllHeaders()) {
                conn.setRequestProperty(h.getName(), h.getValue());
            }
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            String text = body.toString("UTF-8");
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "HTTP " + status + " for job " + jobId + ": " + text);
                throw new ServiceErrorException(1000 + status, status);
            }
            return text;
        } finally {
            running.remove(jobId);
            conn.disconnect();
        }
    }

    public static void abortRunningRequsts() {
        for (HttpURLConnection conn : running.values()) {
            conn.disconnect();
        }
        running.clear();
    }
}
