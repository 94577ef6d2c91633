/*
 * Throttles checks for each app uid and caches URL scores by reduced domain. isUidRateLimited
 * keeps, for each uid, the last call time and a run count. The 1000-entry LRU cache maps a reduced
 * domain to a UrlScore, and both get and put reduce the domain first, so subdomains share one
 * entry. All public methods are synchronized on the class.
 */
package com.pelsavio.tmmssuite.consumer.vpn;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.pelsavio.tmmssuite.util.LruCache2;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlScore;

public class UidRateLimiter {

	private static SparseArray<Long> lastRequestTimes = new SparseArray<Long>();
	private static SparseIntArray requestCounts = new SparseIntArray();
	private static LruCache2<String, UrlScore> urlResultCache = new LruCache2<String, UrlScore>(1000, true);

	private static final long REQUEST_TIME_LIMIT = 200;
	private static final int REQUEST_COUNT_LIMIT = 4;

	public synchronized static UrlScore getCachedResult(String domain) {
		domain = getRootDomain(domain);
		return urlResultCache.get(domain);
	}

	public synchronized static void clearCache(){
		urlResultCache.clear();
	}

	public synchronized static void putCachedResult(String domain, UrlScore urlScore) {
		if(domain.contains("winshipway.com")) {
			// never cached
			return;
		}

		domain= getRootDomain(domain);
		urlResultCache.put(domain, urlScore);
	}

	/**
	 * A call counts toward the run only if it comes at most 200 ms after the uid's previous call;
	 * a longer gap resets the run to 0. The first call gives 0, and each quick call after it adds
	 * one, so the sixth call in an unbroken run is the first to return true. Negative uids are
	 * never limited.
	 */
	public synchronized static boolean isUidRateLimited(int uid) {
		if(uid < 0) {
			return false;
		}

		boolean exceeded = false;
		long currentTime = System.currentTimeMillis();

		Long lastTimeObj = lastRequestTimes.get(uid, 0l);
		int reqCount = requestCounts.get(uid, 0);
		long lastTime = lastTimeObj;
		if((currentTime - lastTime) <= REQUEST_TIME_LIMIT) {
			reqCount++;
			exceeded = reqCount > REQUEST_COUNT_LIMIT;
		} else {
			reqCount = 0;
		}

		lastRequestTimes.put(uid, currentTime);
		requestCounts.put(uid, reqCount);
		return exceeded;
	}

	private static String getRootDomain(String domain) {
		String[] parts = domain.split("\\.");
		if(parts.length >= 3) {
			if(parts[parts.length - 2].length() > 3) {
				domain = parts[parts.length - 2] + "." + parts[parts.length - 1];
			} else {
				domain = parts[parts.length - 3] + "." + parts[parts.length - 2] + "." + parts[parts.length - 1];
			}
		}
		return domain;
	}
}
