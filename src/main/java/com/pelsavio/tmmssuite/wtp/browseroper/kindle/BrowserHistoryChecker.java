/*
 * Watches browser history and bookmark content providers, checks the newest URLs with UrlChecker2,
 * and publishes each result to an Action sink as a DataMap. createInstance builds one instance,
 * which owns a HandlerThread. The send methods post Messages that HistoryHandler runs on that
 * thread: scans, URL checks, and package, app or scan-start reports. A scan queries rows dated up
 * to now plus 100 ms, newest first, and passes at most two rows to checkURL. checkURL filters
 * duplicates, resolves IDN hosts or redirects, and dispatches the verdict. Fields such as lastURL,
 * lastCheckTime and blockPending carry state from one check to the next.
 */
package com.pelsavio.tmmssuite.wtp.browseroper.kindle;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataMap;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.core.util.UrlUtil;
import com.pelsavio.tmmssuite.wtp.WtpSettingKeys;
import com.pelsavio.tmmssuite.wtp.browseroper.BrowserMonitor;
import com.pelsavio.tmmssuite.wtp.browseroper.ImAccessibility;
import com.pelsavio.tmmssuite.wtp.urlcheck.ParsedUrl;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlChecker2;

import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class BrowserHistoryChecker {
	/**
	 * detectBrowser replaces this value during createInstance, and its last fallback restores this
	 * same default if nothing was chosen.
	 */
	public static ComponentName browserComponent = new ComponentName("com.android.browser",
			"com.android.browser.BrowserActivity");

	/**
	 * detectBrowser sets this, and every checkURL call with a package name overwrites it;
	 * scanBrowserHistory reads it to stop at an already recorded URL.
	 */
	private static boolean isSamsungBrowser = false;
	/**
	 * These are static so the static HistoryHandler can reach the singleton; the constructor sets
	 * handler, and createInstance sets instance and cr.
	 */
	private static Handler handler = null;
	private static BrowserHistoryChecker instance = null;
	private static ContentResolver cr = null;
	private static Uri chromeBetaBookmarksUri = Uri
			.parse("content://com.chrome.beta.browser/bookmarks");
	private static Uri chromeBookmarksUri = Uri
			.parse("content://com.android.chrome.browser/bookmarks");
	private static Uri chromeHistoryUri = Uri
			.parse("content://com.android.chrome.browser/history");

	/**
	 * Projection for the default history provider; scanBrowserHistory reads index 1 (url) and
	 * index 3 (date) from these rows, and the fields below are built from the same indices.
	 */
	private final static String[] historyColumns = {
			"_id",
			"url",
			"visits",
			"date",
			"bookmark",
			"title",
			"favicon",
			"thumbnail",
			"touch_icon",
			"user_entered" };

	/**
	 * The single placeholder is filled from timeArgs, so only rows dated up to the scan's cut-off
	 * come back.
	 */
	private final String dateSelection = historyColumns[3] + "<= ?";
	/**
	 * Two-column projection for the bookmark-style URIs, so there url is column 0 and date is
	 * column 1.
	 */
	private final String[] urlDateColumns = { historyColumns[1],
			historyColumns[3] };
	/**
	 * Newest first, so the first cursor row is the most recent visit.
	 */
	private final String dateSortOrder = historyColumns[3] + " desc";

	private UrlChecker2 urlChecker;
	/**
	 * lastURL and lastURLTime hold the previously checked URL and its row date for the duplicate
	 * test in checkURL.
	 */
	private String lastURL;
	private long lastURLTime;
	/**
	 * lastRecordedURL and lastRecordTime hold the last blocked URL and when it was blocked;
	 * checkURL uses them to suppress a repeat block within 2300 ms.
	 */
	private String lastRecordedURL = "";
	/**
	 * Wall-clock time of the last check, compared with the caller's timestamp in the 1800 ms
	 * duplicate window.
	 */
	private long lastCheckTime = 0;
	private long lastRecordTime;
	/**
	 * checkURL sets this when it emits a block action; scanBrowserHistory clears it at start and
	 * leaves its loop once it is set.
	 */
	private boolean blockPending = false;
	/**
	 * The handler sets this before each scan, and checkURL sends it as isChromeBetaKey.
	 */
	private boolean bookmarkMode;
	private Action dataSink = null;
	private Context parentContext = null;

	/**
	 * Values for Message.what that HistoryHandler switches on; they only need to be distinct.
	 */
	public static class MessageType {
		public static final int MSG_SCAN_HISTORY = 2;
		public static final int MSG_SCAN_HISTORY_CHROME = 1;
		public static final int MSG_SCAN_HISTORY_CHROME_BETA = 3;
		public static final int MSG_CHECK_URL_1FOR1 = 4;
		public static final int MSG_CHECK_URL_1FOR2 = 5;
		public static final int MSG_SCAN_START = 50;
		public static final int MSG_CHECK_APP = 70;
		public static final int MSG_BLOCK_HISTORY_URL = 6;
		public static final int MSG_FOREGROUND_APP = 60;
	}

	/**
	 * Runs on the BrowserHistoryCheck thread and reaches the checker through the static instance,
	 * which is set before any send method can be called on it.
	 */
	private static class HistoryHandler extends Handler {
		public HistoryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageType.MSG_SCAN_HISTORY: {
				instance.scanBrowserHistory(false, null);
			}
				break;
			case MessageType.MSG_SCAN_HISTORY_CHROME: {
				// Bookmark mode is off, and the history and bookmarks URIs are scanned one after
				// the other; each scan runs its own query and resets blockPending.
				instance.setBookmarkMode(false);
				instance.scanBrowserHistory(true, chromeHistoryUri);
				instance.scanBrowserHistory(true, chromeBookmarksUri);
			}
				break;
			case MessageType.MSG_SCAN_HISTORY_CHROME_BETA: {
				// Only the beta bookmarks URI is scanned, with bookmarkMode true so its results
				// are flagged as beta.
				instance.setBookmarkMode(true);
				instance.scanBrowserHistory(true, chromeBetaBookmarksUri);
			}
				break;
			// The 1FOR1 variant passes double_check true, which turns on duplicate and
			// repeat-block suppression; 1FOR2 passes false, so each message is checked and
			// reported.
			case MessageType.MSG_CHECK_URL_1FOR1:
				instance.checkUrlAsync(msg.getData().getString("URL"), msg
						.getData().getString("PKG_NAME"), true);
				break;
			case MessageType.MSG_CHECK_URL_1FOR2:
				instance.checkUrlAsync(msg.getData().getString("URL"), msg
						.getData().getString("PKG_NAME"), false);
				break;
			// Reports the URL with action type 2 without checking it.
			case MessageType.MSG_BLOCK_HISTORY_URL:
				instance.reportUrl(msg.getData().getString("URL"), msg
						.getData().getString("PKG_NAME"));
				break;
			case MessageType.MSG_FOREGROUND_APP:
				instance.reportPackage(msg.getData().getString("PKG_NAME"));
				break;
			case MessageType.MSG_SCAN_START:
				instance.reportScanStart();
				break;
			case MessageType.MSG_CHECK_APP:
				instance.reportApp(msg.getData().getString("APP_NAME"), msg
						.getData().getString("APP_DEV"), msg.getData()
						.getBoolean("SHOW_POPUP"), msg.getData().getBoolean(
						"TRACK"));
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Starts a dedicated HandlerThread and binds the static handler to its looper, so every posted
	 * message runs off the caller's thread.
	 */
	private BrowserHistoryChecker(Context context, Action sink) {
		parentContext = context;
		lastURLTime = 0;
		urlChecker = UrlChecker2.getInstance();
		dataSink = sink;

		HandlerThread handlerThread = new HandlerThread("BrowserHistoryCheck");
		handlerThread.start();
		handler = new HistoryHandler(handlerThread.getLooper());
	}

	public static synchronized BrowserHistoryChecker getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the instance, detects the browser and stores the ContentResolver;
	 * later calls return that instance and ignore their context and sink.
	 */
	public static synchronized BrowserHistoryChecker createInstance(
			Context context, Action sink) {
		if (instance == null) {
			instance = new BrowserHistoryChecker(context, sink);
			detectBrowser(context);
			cr = context.getContentResolver();
		}

		return instance;
	}

	/**
	 * Starts from the KindleBrowser component, then walks the installed packages and takes the
	 * first whose application class or package name matches one of three listed browsers. A failed
	 * lookup for one package only skips that package. A positive SamsungBrowserDetector result
	 * overrides the choice, and a null result falls back to the stock component.
	 */
	private static void detectBrowser(Context context) {
		browserComponent = KindleBrowser.getKindleComponent(context);

		try {
			PackageManager pm = context.getPackageManager();

			List<String> pkgs = PackageUtils.getInstalledPackages(context, true);
			int idx = 0;
			while (pkgs != null && idx < pkgs.size()) {
				ApplicationInfo ai = null;
				try {
					ai = pm.getApplicationInfo(pkgs.get(idx++), 0);
				} catch (Exception ei) {
					// null
				}
				if (ai != null && ai.className != null) {
					if (ai.className.compareToIgnoreCase("com.android.browser.Browser") == 0)
						browserComponent = new ComponentName(ai.packageName,
								"com.android.browser.BrowserActivity");
					else if (ai.packageName.compareToIgnoreCase("com.sony.nfx.app.browser") == 0)
						browserComponent = new ComponentName(ai.packageName,
								"com.android.browser.BrowserActivity");
					else if (ai.packageName.compareToIgnoreCase("com.htc.sense.browser") == 0)
						browserComponent = new ComponentName(ai.packageName,
								"com.htc.sense.browser.BrowserActivity");
					else
						continue;
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("catch an exception : " + e.getMessage());
		}

		if (SamsungBrowserDetector.detect(context)) {
			browserComponent = new ComponentName("com.sec.android.app.sbrowser",
					"com.sec.android.app.sbrowser.SBrowserMainActivity");
			isSamsungBrowser = true;
			Logger.d("check package found that is samsung galaxy s4, return its component");
		}

		if (browserComponent == null)
			browserComponent = new ComponentName("com.android.browser",
					"com.android.browser.BrowserActivity");

		Logger.d("The checked package name is "
				+ browserComponent.getPackageName());
	}

	private void setBookmarkMode(boolean bookmarkMode) {
		this.bookmarkMode = bookmarkMode;
	}

	/**
	 * For the stock browser package, returns true only for three listed manufacturers, the third
	 * only from API 23 on. Returns false for two other listed browser packages and true for any
	 * other package. The argument must be non-null; checkURL calls this only with a non-empty
	 * name.
	 */
	public static boolean isAllowedPackage(String browserPackage) {
		if (browserPackage.equalsIgnoreCase("com.android.browser")) {
			if (!Build.MANUFACTURER.equalsIgnoreCase("oppo")
					&& !Build.MANUFACTURER.equalsIgnoreCase("vivo")
					&& !(Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				return false;
			}
			return true;
		} else {
			if (browserPackage.equalsIgnoreCase("com.sec.android.app.sbrowser")
					|| browserPackage.equalsIgnoreCase("com.htc.sense.browser"))
				return false;
			else
				return true;
		}
	}

	/**
	 * Returns false to tell a scan to stop: when the URL contains this app's package name, matches
	 * isTrustedUrl, or is an ignored duplicate. Otherwise it checks the URL, dispatches one
	 * DataMap and returns true. A null or empty URL returns true with nothing dispatched.
	 */
	private boolean checkURL(String url, long date, boolean bookmark,
			long timestamp, String pkgName, boolean double_check) {
		Logger.e("checkURL : " + url);
		if (url == null || url.length() == 0) {
			return true;
		}
		boolean isImApp = false;

		if (url.contains(parentContext.getPackageName()) || isTrustedUrl(url)) {
			Logger.i("showing block page");
			return false;
		}
		url = addHttpScheme(url);
		Logger.d("lastURL: " + lastURL + ", lastTS: " + lastURLTime);

		String checkUrl = url;

		// Packages in the ImAccessibility filter get one redirect hop resolved over the network,
		// which can block for up to two 10 s timeouts, and they skip the IDN conversion and the
		// duplicate test.
		if (ImAccessibility.isInPackageFilter(pkgName)) {
			isImApp = true;
			checkUrl = expandRedirect(url);
		}

		String domainName = null;
		if (isImApp == false) {
			// check IDN domain
			String idnUrl = convertIdn(url);
			Logger.d("after converted: " + idnUrl);

			if (TextUtils.isEmpty(idnUrl)) {
				checkUrl = url;
				domainName = null;
			} else {
				checkUrl = idnUrl;
				if (checkUrl.equals(url) == false) {
					domainName = UrlChecker2.parseUrl(url).host;
				}
			}
			// Example: lastURLTime 5000 and row date 5600 differ by 600, under 1000; lastCheckTime
			// 10000 and timestamp 11000 differ by 1000, under 1800. The URL is ignored and
			// lastCheckTime moves to 11000, so a fast run of duplicates keeps extending the
			// window.
			if (double_check
					&& lastURL != null
					&& checkUrl.compareToIgnoreCase(lastURL) == 0
					&& (Math.abs(lastURLTime - date) < 1000)
					&& (Math.abs(timestamp - lastCheckTime) < 1800)) {
				Logger.i("ignore duplicate URL");
				lastCheckTime = timestamp;
				return false;
			}
		}

		// Stored before the check, including on the IM path, so the next call's duplicate test
		// compares against this URL.
		lastURL = checkUrl;
		lastURLTime = date;

		Logger.i("check url by wrs server or cache: " + checkUrl);

		ParsedUrl purl = UrlChecker2.parseUrl(checkUrl);

		UrlCheckResult result = new UrlCheckResult();
		boolean checked = urlChecker.checkUrlDefault(purl, result, !isImApp,
				domainName, isImApp);
		// Taken after checkUrlDefault returns, so the 1800 ms and 2300 ms windows count from the
		// end of the check.
		lastCheckTime = System.currentTimeMillis();
		DataMap dm = new DataMap();
		dm.set(WtpSettingKeys.browserPkgNameKey, pkgName);
		dm.set(WtpSettingKeys.untestedKey, result.isScore71());
		dm.set(WtpSettingKeys.checkUrlKey, checkUrl);
		// isChrome defaults to the bookmark flag. A non-empty pkgName replaces it with
		// isAllowedPackage and also resets the static isSamsungBrowser seen by later scans.
		boolean isChrome = bookmark;
		if (!TextUtils.isEmpty(pkgName)) {
			isChrome = isAllowedPackage(pkgName);
			isSamsungBrowser = (pkgName
					.equalsIgnoreCase("com.sec.android.app.sbrowser"));
		}
		dm.set(WtpSettingKeys.isChromeKey, isChrome);
		dm.set(WtpSettingKeys.isChromeBetaKey, bookmarkMode);
		dm.set(WtpSettingKeys.isSamsungS4Key, isSamsungBrowser);
		dm.set(WtpSettingKeys.urlEntryKey, result);
		if (checked && result.isBlocked()) {
			long currentTime = lastCheckTime;
			Logger.d("lastRecordTime: " + lastRecordTime + "  lastRecordURL: "
					+ lastRecordedURL + "  current url:" + checkUrl
					+ " currentTime: " + currentTime);
			// With double_check, a blocked URL equal to the last one recorded within 2300 ms sends
			// no block action, and the DataMap goes out with no action type. Example: recorded at
			// 10000 and now 12000 gives 2000, which is ≤ 2300, so it is suppressed. The record is
			// updated either way.
			if (!double_check || !(((currentTime - lastRecordTime) <= 2300) &&
					(checkUrl.compareToIgnoreCase(lastRecordedURL) == 0))) {
				Logger.e("block action: " + checkUrl);
				blockPending = true;
				dm.set(BrowserMonitor.actionTypeKey, 1);
				dm.set(WtpSettingKeys.blockUrlKey, checkUrl);
			}
			lastRecordTime = currentTime;
			lastRecordedURL = checkUrl;
		} else {
			// Unchecked or allowed results go out as action type 2.
			dm.set(BrowserMonitor.actionTypeKey, 2);
		}
		// Dispatch, flush and commit run under BrowserMonitor.LOCK so they form one unit for other
		// holders of that lock.
		synchronized (BrowserMonitor.LOCK) {
			dataSink.dispatchAction(dm);
			dataSink.flush();
			dataSink.commit();
		}
		dm.del(WtpSettingKeys.browserPkgNameKey);
		dm.del(WtpSettingKeys.untestedKey);
		dm.del(WtpSettingKeys.checkUrlKey);
		dm.del(WtpSettingKeys.urlEntryKey);
		dm.del(WtpSettingKeys.isChromeKey);
		dm.del(WtpSettingKeys.isChromeBetaKey);
		dm.del(BrowserMonitor.actionTypeKey);
		dm.del(WtpSettingKeys.blockUrlKey);
		return true;
	}

	/**
	 * Publishes the URL as action type 2 with untested false, without running any check.
	 */
	private void reportUrl(String url, String pkgName) {
		DataMap dm = new DataMap();
		dm.set(WtpSettingKeys.browserPkgNameKey, pkgName);
		dm.set(WtpSettingKeys.untestedKey, false);
		dm.set(WtpSettingKeys.checkUrlKey, url);
		dm.set(BrowserMonitor.actionTypeKey, 2);
		synchronized (BrowserMonitor.LOCK) {
			dataSink.dispatchAction(dm);
			dataSink.flush();
			dataSink.commit();
		}
		dm.del(WtpSettingKeys.browserPkgNameKey);
		dm.del(WtpSettingKeys.untestedKey);
		dm.del(WtpSettingKeys.checkUrlKey);
		dm.del(BrowserMonitor.actionTypeKey);
		dm.del(WtpSettingKeys.blockUrlKey);
	}

	/**
	 * Publishes action type 40 carrying the app name, developer, and the popup and tracking flags.
	 */
	private void reportApp(String app_name, String app_dev,
			boolean non_trust_app, boolean track_event) {
		DataMap dm = new DataMap();
		dm.set(BrowserMonitor.actionTypeKey, 40);
		dm.set(WtpSettingKeys.googlePlayAppNameKey, app_name);
		dm.set(WtpSettingKeys.googlePlayAppDevKey, app_dev);
		dm.set(WtpSettingKeys.googlePlayShowPopUpKey, non_trust_app);
		dm.set(WtpSettingKeys.googlePlayTrackUnknownKey, track_event);
		synchronized (BrowserMonitor.LOCK) {
			dataSink.dispatchAction(dm);
			dataSink.flush();
			dataSink.commit();
		}
		dm.del(BrowserMonitor.actionTypeKey);
	}

	/**
	 * The demo-page test runs first, so that page is never accepted even on a matching host. Hosts
	 * go through getUrlHost, and a null host gives false.
	 */
	public static boolean isTrustedUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		url = url.trim();

		// return false if url is demo page
		if (url.contains("vendor.example/tmms-c/FeatureDemo")) {
			return false;
		}

		// local file under .tmms_files
		if (url.startsWith("file://") && url.contains("/.tmms_files/")) {
			return true;
		}

		String host = getUrlHost(url);
		if (host == null) {
			return false;
		}

		if (host.endsWith(".vendor.example")) {
			return true;
		}

		// Accepts the exact domain or any subdomain; the leading dot in the suffix stops a host
		// like fooaddme.example from matching.
		if (host.equals("addme.example") || host.endsWith(".addme.example")) {
			return true;
		}

		return false;
	}

	private static String getUrlHost(String url) {
		String full = url.contains("://") ? url : "http://" + url;
		String host = Uri.parse(full).getHost();
		if (TextUtils.isEmpty(host)) {
			return null;
		}
		host = host.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < host.length(); i++) {
			char ch = host.charAt(i);
			if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '.')) {
				return null;
			}
		}
		return host;
	}

	public static String convertIdn(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		
		String result = null;
		
		try {
			String protocol = "";
			String domain = url;
			String path = "";
			int slashPos = 0;
			int protoPos = url.indexOf("://"); 
			if (protoPos > 0) {
				protocol = url.substring(0, protoPos + 3);
				domain = url.substring(protoPos + 3);
			}
			
			if ((slashPos = domain.indexOf("/")) > 0) {
				path = domain.substring(slashPos);
				domain = domain.substring(0, slashPos);
			}
			
			result = protocol + IDN.toASCII(domain) + path;
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("Failed to convert IDN: " + url);
		}
		
		return result;
	}

	/**
	 * Makes one request with redirects off and 10 s connect and read timeouts, and returns its
	 * Location header, so only one hop is followed. Any failure, including a URL that is not HTTP,
	 * or a missing header returns the input.
	 */
	public static String expandRedirect(String url) {
		String ret = url;
		try {
			URL u = new URL(ret);

			HttpURLConnection c = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
			c.setInstanceFollowRedirects(false);
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			ret = c.getHeaderField("Location");
			c.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(ret)) {
			ret = url;
		}

		Logger.i("OriUrl: " + url + ", Expanded: " + ret);
		return ret;
	}

	public static boolean isHttpUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		String lowercase = url.toLowerCase(Locale.ENGLISH);

		if (!(url.contains("://") && !lowercase.startsWith("http://") && !lowercase
				.startsWith("https://"))) {
			return true;
		}
		return false;
	}

	public static String addHttpScheme(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		String lowercase = url.toLowerCase(Locale.ENGLISH);

		// scheme part should be lowercase
		if (lowercase.startsWith("http://")
				|| lowercase.startsWith("https://")) {

			int pos = lowercase.indexOf("://");
			if (pos >= 0) {
				lowercase = lowercase.substring(0, pos);
				url = lowercase + url.substring(pos);
			}

		} else {
			url = "http://" + url;
		}

		return url;
	}

	/**
	 * Publishes action type 20 with no other keys.
	 */
	private void reportScanStart() {
		DataMap dm = new DataMap();
		dm.set(BrowserMonitor.actionTypeKey, 20);
		synchronized (BrowserMonitor.LOCK) {
			dataSink.dispatchAction(dm);
			dataSink.flush();
			dataSink.commit();
		}
		dm.del(BrowserMonitor.actionTypeKey);
	}

	/**
	 * Publishes action type 30 with the package name.
	 */
	private void reportPackage(String pkgName) {
		DataMap dm = new DataMap();
		dm.set(BrowserMonitor.actionTypeKey, 30);
		dm.set(WtpSettingKeys.browserPkgNameKey, pkgName);
		synchronized (BrowserMonitor.LOCK) {
			dataSink.dispatchAction(dm);
			dataSink.flush();
			dataSink.commit();
		}

		dm.del(BrowserMonitor.actionTypeKey);
	}

	/**
	 * Posts a message with no Bundle, so it fits the scan and scan-start types rather than those
	 * that read URL or app data.
	 */
	public void sendWhat(int what) {
		handler.sendEmptyMessage(what);
	}

	public void sendUrlMessage(int msgType, String url, String pkgName) {
		sendUrlMessageDelayed(msgType, url, pkgName, 0);
	}

	/**
	 * A delay of zero or less sends the message at once.
	 */
	public void sendUrlMessageDelayed(int msgType, String url, String pkgName,
			long delay) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		msg.what = msgType;
		bundle.putString("URL", url);
		bundle.putString("PKG_NAME", pkgName);
		msg.setData(bundle);

		if (delay > 0) {
			handler.sendMessageDelayed(msg, delay);
		} else {
			handler.sendMessage(msg);
		}
	}

	public void sendAppMessage(String app_name, String app_dev,
			boolean non_trust_app, boolean track_event) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		msg.what = MessageType.MSG_CHECK_APP;
		bundle.putString("APP_NAME", app_name);
		bundle.putString("APP_DEV", app_dev);
		bundle.putBoolean("SHOW_POPUP", non_trust_app);
		bundle.putBoolean("TRACK", track_event);
		msg.setData(bundle);

		handler.sendMessage(msg);
	}

	/**
	 * Runs on the caller's thread, dispatches nothing and leaves the duplicate state untouched; it
	 * returns checkUrlDefault's own result.
	 */
	public boolean checkUrlSync(String url, String pkgName) {
		url = UrlUtil.decodeUrl(url);
		url = addHttpScheme(url);
		ParsedUrl purl = UrlChecker2.parseUrl(url);

		UrlCheckResult result = new UrlCheckResult();
		return urlChecker.checkUrlDefault(purl, result, false, url, true);
	}

	/**
	 * Despite the name, this checks on the current thread; through HistoryHandler that is the
	 * checker thread. It uses the current time as both row date and timestamp, overwrites
	 * currentTime and firstTimestamp, and always returns true.
	 */
	public boolean checkUrlAsync(String url, String pkgName, boolean double_check) {

		// scan from current time
		currentTime = System.currentTimeMillis();
		firstTimestamp = currentTime;
		url = UrlUtil.decodeUrl(url);

		checkURL(url, firstTimestamp, true, currentTime, pkgName, double_check);

		return true;
	}

	/**
	 * Working state for one scan, reset or reused each time scanBrowserHistory starts.
	 */
	private long firstTimestamp = 0;
	private Cursor cursor = null;
	private long currentTime = 0;
	private String[] timeArgs = new String[1];

	/**
	 * Returns true at once for a bookmark scan with a null URI, false when the query gives no
	 * rows, and true otherwise, even when an exception was caught.
	 */
	public boolean scanBrowserHistory(boolean bookmark, Uri uri) {

		if (bookmark && uri == null) {
			return true;
		}

		// for recording the first url and ignoring the duplication url
		firstTimestamp = 0;
		blockPending = false;

		// scan from current time
		currentTime = System.currentTimeMillis();
		try {
			// The cut-off allows rows stamped up to 100 ms ahead; at now = 1,000,000, rows dated
			// up to 1,000,100 are returned.
			timeArgs[0] = String.valueOf(currentTime + 100);
			cursor = bookmark ? cr.query(uri, urlDateColumns,
					"date <= ?", timeArgs, "date desc") : cr.query(
					BrowserMonitor.historyUri, historyColumns,
					dateSelection, timeArgs, dateSortOrder);
			if (cursor == null || cursor.getCount() < 1) {
				return false;
			} else {
				cursor.moveToFirst();
			}

			int handleCount = 0;
			// Looks at no more than two rows, and stops early when the previous checkURL set
			// blockPending.
			do {
				if (blockPending) {
					blockPending = false;
					break;
				}
				// The column index depends on the projection: 0 for url in the two-column bookmark
				// query, 1 in the history projection.
				String url = UrlUtil.decodeUrl(bookmark ? cursor.getString(0)
						: cursor.getString(1));
				long timestamp;
				if (bookmark) {
					timestamp = cursor.getLong(1);
				} else {
					timestamp = cursor.getLong(3);
				}

				Logger.d("get URL " + url + " timestamp: " + timestamp);

				// For a non-bookmark scan with isSamsungBrowser set and a model other than the one
				// excluded here, reaching the last blocked URL more than 1200 ms old means it was
				// already handled, so the scan stops.
				if (isSamsungBrowser
						&& !bookmark
						&& !"SM-N900".equals(android.os.Build.MODEL)) {
					// relies on the system clock being correct
					if (url.equalsIgnoreCase(lastRecordedURL)
							&& Math.abs(System.currentTimeMillis() - timestamp) > 1200) {
						Logger.d("current url has been blocked ");
						break;
					}
				}

				// The first row sets the reference time and is always checked; a false result
				// stops the scan.
				if (firstTimestamp == 0) {
					firstTimestamp = timestamp;
					// check first URL
					if (!checkURL(url, timestamp, bookmark, currentTime, null,
							true)) {
						break;
					}
				} else if (Math.abs(firstTimestamp - timestamp) <= 3
						&& !url.startsWith("file:")) {
					Logger.w("punny url case, check the second url : " + url
							+ " in database");
					checkURL(url, timestamp, bookmark, currentTime, null, true);
				}

				handleCount++;

				if (cursor == null)
					break;

			} while ((handleCount < 2) && cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed and cleared on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

		}

		return true;
	}

	/**
	 * Leads to reportScanStart on the handler thread.
	 */
	public void sendFlush() {
		handler.sendEmptyMessage(MessageType.MSG_SCAN_START);
	}

	/**
	 * Leads to reportPackage on the handler thread.
	 */
	public void sendPackageMessage(String pkgName) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		msg.what = MessageType.MSG_FOREGROUND_APP;
		bundle.putString("PKG_NAME", pkgName);
		msg.setData(bundle);

		handler.sendMessage(msg);
	}

	/**
	 * Delegates to the BrowserMonitor registered under moduleKey and returns false when none is
	 * registered.
	 */
	public boolean isBlockedUrl(String url) {
		BrowserMonitor browserMonitor = (BrowserMonitor) AppContextProvider
				.get(AppContextHolder.moduleKey);
		return (browserMonitor != null && browserMonitor.isHistoryUrl(url));
	}
}
