package com.pelsavio.tmmssuite.consumer.vpn;

import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlChecker;

/**
 * The domain-level verdict the VPN asks for a connection whose only known name is its host: the
 * rating server is asked for the domain itself. The per-root-domain cache of these answers is kept
 * by UidRateLimiter and emptied when the VPN stops.
 */
public class BaseUrlChecker {

	public static UrlCheckResult check(String domain, int port) {
		return UrlChecker.check(VpnUtil.getProtocolPrefix(port) + domain, false, VpnUtil.defaultPort, true, true, port, true);
	}

	public static void reset() {
		UidRateLimiter.clearCache();
	}
}
