/*
 * Runs as a bound Android service whose binder answers the VPN's per-connection and
 * per-HTTP-message callbacks, deciding whether traffic is redirected or blocked. Connection checks
 * pull a host name out of the callback or the server certificate, then run checkUrl. checkUrl
 * routes white domains to UrlChecker and other domains through UidRateLimiter's rate limit and
 * score cache before BaseUrlChecker. HTTP checks go through checkAndBlock. Binding, destruction
 * and blocks update VpnUtil state and notifications, and lastCheckTimes spaces out blocked
 * notifications per domain.
 */
package com.pelsavio.tmmssuite.consumer.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.consumer.wtp.common.UrlBlockNotifier;
import com.pelsavio.tmmssuite.consumer.wtp.startup.WtpStartup;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.TrackingCounters;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlChecker;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlScore;
import com.pelsavio.trendvpn.IBlockRecord;
import com.pelsavio.trendvpn.IVpnService;
import com.pelsavio.trendvpn.core.VpnManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VpnUrlChecker extends Service {

	/**
	 * Holds the time of the last blocked notification for each domain; shouldRecheck reads it and
	 * onDestroy clears it. It is synchronized because binder callbacks may arrive on several
	 * threads.
	 */
	private static Map<String, Long> lastCheckTimes = Collections.synchronizedMap(new HashMap<String, Long>());

	@Override
	public IBinder onBind(Intent intent) {
		Logger.warn("VpnUrlChecker", "onBind");
		VpnUtil.cancelNotification(VpnUrlChecker.this);
		VpnUtil.setState(VpnUrlChecker.this, VpnUtil.VpnState.ON);
		// The reconnected notice depends on the flag before the next line clears it.
		if(VpnUtil.isTmVpnEnabled()) {
			VpnUtil.showReconnectedNotification(VpnUrlChecker.this);
		}
		VpnUtil.setTmVpnEnabled(false);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.warn("VpnUrlChecker", "onCreate");
		initComponents(this);
	}

	@Override
	public void onDestroy() {
		Logger.warn("VpnUrlChecker", "onDestroy");
		super.onDestroy();
		VpnUtil.cancelNotification(VpnUrlChecker.this);
		// The lost-connection notice is skipped while a transition is in progress.
		if(!VpnUtil.isTransitioning()) {
			VpnUtil.showLostNotification(VpnUrlChecker.this);
		}
		VpnUtil.setState(VpnUrlChecker.this, VpnUtil.VpnState.OFF);
		// Resets the base checker and the notification timestamps, so a later binding starts with
		// no throttled domains.
		BaseUrlChecker.reset();
		lastCheckTimes.clear();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.warn("VpnUrlChecker", "onStartCommand");
		// START_STICKY asks Android to recreate the service after its process is killed.
		return Service.START_STICKY;
	}

	/**
	 * When the service is not ready, each checking callback stops the VPN and lets the traffic
	 * through by returning false or null.
	 */
	private IBinder binder = new IVpnService.Stub() {
		@Override
		public boolean checkConnection(int uid, String ip, int port, String hostName, int protocol) throws RemoteException {
			long timeStart = System.currentTimeMillis();
			if(!isServiceReady()) {
				VpnUtil.stopVpn(VpnUrlChecker.this);
				return false;
			}
			logConnection("checkConnection", uid, hostName, ip, port, protocol);
			// Risky ports and HTTP ports return false before any host lookup.
			if(VpnUtil.isRiskyPort(port) ||	VpnManager.isHttp(port)) {
				return false;
			}
			String domainName = extractHost(hostName, ip, port);
			// With neither a host name nor a certificate domain, the connection is allowed; the IP
			// alone is not checked here.
			if(TextUtils.isEmpty(domainName)) {
				return false;
			}

			UrlCheckResult result = checkUrl(uid, ip, port, domainName);
			boolean redirection = result != null && result.isBlocked();
			// The notice fires only if this domain was last notified more than 15 s ago, and the
			// time is recorded only when it fires.
			if (redirection && shouldRecheck(domainName)) {
				lastCheckTimes.put(domainName, System.currentTimeMillis());
				VpnUtil.showBlockedNotification(VpnUrlChecker.this, VpnUtil.getProtocolPrefix(port) + domainName, result);
			}

			logCost("checkConnection: " + ip + ", domain: " + domainName + ", redirection: " + redirection, System.currentTimeMillis() - timeStart);
			return redirection;
		}

		@Override
		public boolean checkDNSQuery(int uid, String domain) throws RemoteException {
			// Unlike the other callbacks, this one still logs and returns false after stopping the
			// VPN.
			if(!isServiceReady()) {
				VpnUtil.stopVpn(VpnUrlChecker.this);
			}
			Logger.log("VpnUrlChecker", "checkDNSQuery, uid: " + uid + ", domain: " + domain);
			return false;
		}

		@Override
		public int getLogLevel() throws RemoteException {
			return 5;
		}

		@Override
		public IBlockRecord checkHttpRequest(int uid, int socket, String httpMethod, String url, int port)
				throws RemoteException {
			if(!isServiceReady()) {
				VpnUtil.stopVpn(VpnUrlChecker.this);
				return null;
			}
			// URLs whose host ends in ".vendor.example" are neither checked nor logged.
			if (isVendorUrl(url)) {
				return null;
			}
			Logger.log("VpnUrlChecker", "checkHttpRequest, uid: " + uid + ", socket: " + socket
					+ ", method: " + httpMethod + ", url: " + url + ", port: " + port);
			return checkAndBlock(uid, socket, url, port, true, "checkHttpRequest");
		}

		@Override
		public IBlockRecord checkHttpResponse(int uid, int socket, String url, int port) throws RemoteException {
			if(!isServiceReady()) {
				VpnUtil.stopVpn(VpnUrlChecker.this);
				return null;
			}
			if (isVendorUrl(url)) {
				return null;
			}
			Logger.log("VpnUrlChecker", "checkHttpResponse, uid: " + uid
					+ ", socket: " + socket + ", url: " + url + ", port: " + port);
			return checkAndBlock(uid, socket, url, port, false, "checkHttpResponse");
		}

		@Override
		public void clientHelloParsed(int uid, String ip, String domain) throws RemoteException {
			Logger.debug("VpnUrlChecker", "clientHelloParsed, uid: " + uid + ", ip: " + ip + ", hostName: " + domain);
			TrackingCounters.countClick();
			// A click is counted for every parsed hello, but a page view only when a domain was
			// parsed.
			if(!TextUtils.isEmpty(domain)) {
				TrackingCounters.countPageView();
			}
		}

		@Override
		public String getBlockServerIp() throws RemoteException {
			return VpnUtil.serverAddress;
		}
	};

	/**
	 * Returns null when there is nothing to check; for example, "localhost" has no dot and no
	 * bracket. Every non-null result is also reported to UrlBlockNotifier.
	 */
	private UrlCheckResult checkUrl(int uid, String ip, int port, String domain) {
		boolean useDomain = true;
		// With no domain, the IP takes its place, wrapped in brackets when it is IPv6, and
		// useDomain stays false so nothing is cached under it.
		if(TextUtils.isEmpty(domain)) {
			domain = ip;
			useDomain = false;
			if(domain != null && domain.contains(":")) {
				// IPv6
				domain = "[" + domain + "]";
			}
		}
		if(TextUtils.isEmpty(domain)
				|| (! domain.contains(".") && !domain.contains("]"))) {
			return null;
		}
		UrlCheckResult result;
		String url = VpnUtil.getProtocolPrefix(port) + domain;
		if(WhiteDomainList.isWhiteDomain(domain)) {
			result = UrlChecker.check(url, false, VpnUtil.defaultPort, true, false, port, true);
		} else {
			// request rate limit control
			boolean allow2Contact = !UidRateLimiter.isUidRateLimited(uid);
			if(! allow2Contact) {
				Logger.log("VpnUrlChecker", "bypass " + domain + ":" + port);
			}

			// check domain
			UrlScore cached = null;
			if(useDomain) {
				cached = UidRateLimiter.getCachedResult(domain);
			}
			// A cache hit or a rate-limited uid builds the result from the cached score, which is
			// null when there is no entry, and lookup then evaluates it against the URL instead of
			// calling BaseUrlChecker.
			if(cached != null || !allow2Contact) {
				result = new UrlCheckResult(cached);

				result.lookup(url, port, true);
				Logger.log("VpnUrlChecker", "base result for " + domain
						+ ", blocked: " + result.isBlocked() + ", " + result);
			} else {
				result = BaseUrlChecker.check(domain, port);
				// Only domain-based results that report themselves cacheable are stored.
				if(useDomain && result != null && result.isCacheable()) {
					UidRateLimiter.putCachedResult(domain, new UrlScore(result));
				}
			}
		}
		if(result != null && result.isBlocked()) {
			UrlBlockNotifier.handleUrlBlock(VpnUrlChecker.this, true, VpnUtil.getUidName(uid), url, result);
		} else {
			UrlBlockNotifier.showBrowserWarning(VpnUtil.getUidName(uid), true, false, url);
		}
		return result;
	}

	/**
	 * Checks HTTP requests and responses. The fifth argument to UrlChecker.check is true only for
	 * a request from a uid that is not rate limited. A block returns the record built by
	 * VpnUtil.buildBlockRecord; otherwise the method returns null and the traffic passes.
	 */
	private IBlockRecord checkAndBlock(int uid, int socket, String url, int port, boolean requestInfo,
									   String whoIsCalling) {
		long timeStart = System.currentTimeMillis();
		boolean allow2Contact = !UidRateLimiter.isUidRateLimited(uid);
		if(! allow2Contact) {
			Logger.log("VpnUrlChecker", "bypass " + url);
		}

		UrlCheckResult result = UrlChecker.check(url, false, VpnUtil.defaultPort, true,
				requestInfo && allow2Contact, port, true);
		boolean blocked = result != null && result.isBlocked();
		logCost(whoIsCalling + ", socket: " + socket
				+ ", url: " + url + ", blocked: " + blocked, System.currentTimeMillis() - timeStart);
		if(blocked) {
			UrlBlockNotifier.handleUrlBlock(VpnUrlChecker.this, true, VpnUtil.getUidName(uid), url, result);
			return VpnUtil.buildBlockRecord(VpnUrlChecker.this, socket, url, result);
		}
		UrlBlockNotifier.showBrowserWarning(VpnUtil.getUidName(uid), true, false, url);
		return null;
	}

	/**
	 * splitHosts splits on each of the characters "[", ",", " ", ";" and "]". The last piece is
	 * used, lowercased, so "a.com, b.com" gives "b.com". Any exception returns host as set so far,
	 * possibly null.
	 */
	private String extractHost(String hosts, String ip, int port) {
		String host = null;
		try {
			String[] allHosts = splitHosts(hosts);
			if(allHosts != null && allHosts.length > 0) {
				host = allHosts[allHosts.length - 1].toLowerCase(Locale.ENGLISH);
			}

			// extract domain from cert
			if((port == 443 || port == 8443) && TextUtils.isEmpty(host)) {
				host = VpnUtil.getDomainFromCert(ip, port);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return host;
	}

	/**
	 * Runs from onCreate, synchronized on the class so two instances cannot initialize at the same
	 * time.
	 */
	private static synchronized void initComponents(Context context) {
		AppPrefs.init(context);
		WtpStartup.initProcess(context);
		WhiteDomainList.refresh();
	}

	private void logConnection(String action, int uid, String domain, String ip, int port, int protocol) {
		Logger.log("VpnUrlChecker", action + " uid: " + uid + ", " + VpnUtil.getUidName(uid)
				+ ", ip: " + ip + ", port: " + port + ", domain: " + domain + ", protocol: " + protocol);
	}

	private void logCost(String msg, long costs) {
		msg += ", cost: " + costs;
		// Calls slower than 50 ms are logged as warnings.
		if(costs > 50) {
			Logger.warn("VpnUrlChecker", msg);
		} else {
			Logger.log("VpnUrlChecker", msg);
		}
	}

	private static boolean isVendorUrl(String url) {
		if (url == null) {
			return false;
		}
		String rest = url.trim();
		int scheme = rest.indexOf("://");
		if (scheme > 0 && rest.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			rest = rest.substring(scheme + 3);
		}
		int end = 0;
		while (end < rest.length() && "/?#\\".indexOf(rest.charAt(end)) < 0) {
			end++;
		}
		rest = rest.substring(0, end);
		int at = rest.lastIndexOf('@');
		if (at >= 0) {
			rest = rest.substring(at + 1);
		}
		int colon = rest.lastIndexOf(':');
		if (colon >= 0 && rest.indexOf(']') < colon) {
			rest = rest.substring(0, colon);
		}
		return rest.toLowerCase(Locale.ENGLISH).endsWith(".vendor.example");
	}

	private String[] splitHosts(String hosts) {
		return TextUtils.isEmpty(hosts) ? null : org.apache.commons.lang3.StringUtils.split(hosts, "[, ;]");
	}

	/**
	 * Ready requires isWrsStatus or the pcStatus setting, and accessibility must also be enabled.
	 */
	private boolean isServiceReady() {
		WtpSettings wtpSettings = WtpSettings.getInstance();
		return (wtpSettings.isWrsStatus() || wtpSettings.get(WtpSettings.pcStatus))
				&& WTPService.isAccessibilityEnabled();
	}

	/**
	 * For example, a domain notified at 0 s stays silent on a block at 10 s and notifies again at
	 * 16 s. A domain never seen compares against 0 and always passes.
	 */
	private boolean shouldRecheck(String domain) {
		long softLimitation = 15*1000; // time limit to check single domain

		long currentTime = System.currentTimeMillis();
		Long lastCheckTime = lastCheckTimes.get(domain);
		if(lastCheckTime == null) {
			lastCheckTime = 0L;
		}
		return (currentTime - lastCheckTime) > softLimitation; // check domain after 15 seconds
	}
}
