/*
 * Rates a URL by asking a reputation server over HTTP, with URL parsing, request building and
 * reply parsing done by TmmsJni's native methods. checkUrl splits the URL into host and path,
 * drops a port suffix and skips hosts ending in a listed extension. It then calls queryReputation,
 * which fetches the request URL with a shared OkHttpClient and turns the body into a UrlScore.
 * TmmsJni keeps results in static fields, so each native call and the reads after it sit under one
 * of two locks.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.urlcheck.jni.TmmsJni;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WtpUrlCheckHelper {
	private static final String TAG = "WtpUrlJniHelper";

	/**
	 * Held across getURLInfo and the host and path reads, so concurrent checkUrl calls cannot
	 * interleave on TmmsJni's shared host and path fields.
	 */
	private static final Object urlInfoLock = new Object();
	/**
	 * Does the same for parseResponse and the type, score and risk reads.
	 */
	private static final Object reputationLock = new Object();

	/**
	 * Timeout sharedClient was built with; touched only inside synchronized getHttpClient.
	 */
	private static int cachedTimeout;

	static {
		// A load failure is only printed, so the class still loads and the first native call then
		// throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("tmwtp");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matched with a case-sensitive endsWith against the host, not the path. "files.pdf" is
	 * skipped but "FILES.PDF" is not. Extensions that are also top-level domains (.au, .dot, .int,
	 * .map, .mov, .zip) are left out, so sites under them are still rated.
	 */
	private static final String[] skippedExtensions = new String[]{
			".txt", ".doc", ".xls", ".rtf", ".ppt", ".xlsx", ".pptx", ".vdx",
			".hlp", ".wps", ".rtf", ".html", ".pdf", ".xml",
			".rar", ".arj", ".gz", ".z",
			".bmp", ".gif", ".jpg", ".jpeg", ".pic", ".png", ".tif",
			".wav", ".aif", ".mp3", ".ram", ".wma", ".mmf", ".amr", ".aac", ".flac", ".mid", ".cda", ".m4a", ".m4r", ".ogg",
			".avi", ".mpg", ".mpeg", ".mp4", ".swf", ".rmvb", ".rm", ".wmv", ".mkv", ".vob", ".swf", ".flv", ".f4v",
			".sys", ".dll", ".adt", ".exe", ".c", ".asm", ".for", ".lib", ".lst", ".msg", ".obj", ".pas", ".wki", ".bas",
			".bak", ".bat"
	};

	private static OkHttpClient sharedClient = null;

	/**
	 * Returns null when host or wrs is empty, the request URL is empty, the reply is not 200 or is
	 * empty, parseResponse is nonzero, or any exception is caught. The last getRequestURL argument
	 * is true only below API 21.
	 */
	private static UrlScore queryReputation(String host, String path, int port, int timeoutMs, String wrs) {
		UrlScore score = null;
		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(wrs)) {
			return score;
		}

		// Get request URL
		String requestUrl = TmmsJni.getRequestURL(host, path, port + "", wrs, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
		if (TextUtils.isEmpty(requestUrl)) return null;

		try {
            Request request = new Request.Builder().url(requestUrl.replaceFirst("(?<!:)//", "/")).build();
			Response response = FirebasePerfOkHttpClient.execute(getHttpClient(timeoutMs).newCall(request));
			String responseContent = readResponseBody(response);
			if (!TextUtils.isEmpty(responseContent)) {
				synchronized (reputationLock) {
					if (TmmsJni.parseResponse(responseContent) == 0) {
						score = new UrlScore(TmmsJni.getType(), TmmsJni.getScore(), TmmsJni.getRisk());
					}
				}
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			String logMsg = String.format(Locale.ENGLISH, "Time out to check %s:%d%s", host, port, path == null? "" : path);
			Logger.error(TAG, logMsg);
		} catch (SocketException e) {
			String errMsg = e.getMessage();
			if (errMsg == null) return score;
			String logMsg = errMsg+String.format(Locale.ENGLISH, " for %s:%d%s", host, port, path == null? "" : path);
			Logger.error(TAG, logMsg);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return score;
	}

	/**
	 * Gives the whole body for a 200 reply, else null; a non-200 response is closed first. Thrown
	 * exceptions are caught by queryReputation.
	 */
	private static String readResponseBody(Response response)
			throws IllegalStateException, IOException {
		if (response == null) {
			Logger.debug(TAG, "response is null");
			return null;
		}

		if (response.code() != 200) {
			response.close();
			return null;
		}


		String result = null;
		ResponseBody entity = response.body();
		if (entity != null) {
			result = entity.string();
		}

		return result;
	}

	/**
	 * Reuses the client only for an equal timeout: calls with 3000, 3000, 5000 build, reuse, then
	 * rebuild and replace it.
	 */
	private synchronized static OkHttpClient getHttpClient(int timeoutMs) {
		if (sharedClient != null && cachedTimeout == timeoutMs) {
			return sharedClient;
		}

		cachedTimeout = timeoutMs;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.retryOnConnectionFailure(true);


		sharedClient = builder
				.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
		return sharedClient;
	}

	/**
	 * Returns true and copies the score into out only when one is obtained; every other path
	 * returns false and leaves out untouched.
	 */
	public static boolean checkUrl(String originalUrl, int defaultPort, UrlCheckResult out, String wrs, int timeoutMs) {
		if (originalUrl == null || originalUrl.length() <= 0 || out == null) return false;

		int parseUrlRet = 0;
		String host, path;
		synchronized (urlInfoLock) {
			parseUrlRet = TmmsJni.getURLInfo(originalUrl);
			host = TmmsJni.getHost();
			path = TmmsJni.getPath();
		}

		if (TextUtils.isEmpty(host)) return false;

		// example.com:8080 becomes example.com and [::1]:8080 becomes [::1], while a host ending
		// in a bracket, such as [::1], is kept whole.
		if (!host.endsWith("]")) {
			int index = host.lastIndexOf(":");
			if (index >= 0) {
				host = host.substring(0, index); // Remove port and leave host only
			}
		}

		Logger.info(TAG, "checkUrlFromRatingServer host: "+host+", path: "+path+", port: "+defaultPort+", WRS: "+wrs+", timeout: "+timeoutMs);

		for (String extension : skippedExtensions) {
			if (host.endsWith(extension)) {
				Logger.info(TAG, "check url return false, host end with " + extension);
				return false;
			}
		}

		UrlScore score = null;
		// The server is asked only when the native parse returned 0 with a path; defaultPort is
		// passed, not the port stripped above.
		if (parseUrlRet == 0 && path != null) {
			long start = System.currentTimeMillis();
			score = queryReputation(host, path, defaultPort, timeoutMs, wrs);
			long cost = System.currentTimeMillis() - start;
			Logger.verbose(TAG, "checkUrlFromRatingServer cost " + cost + " ms for "+originalUrl);
		}

		if (score != null) {
			out.copyFrom(score);
			return true;
		}
		return false;
	}
	
}
