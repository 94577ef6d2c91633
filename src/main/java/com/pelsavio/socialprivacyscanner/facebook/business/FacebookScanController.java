/*
 * Drives a WebView through Facebook pages to log in, scan privacy settings, change them, post a
 * status, check the login state and log out. A Builder from getBuilder() resets and then fills the
 * shared listener fields and the parameter bundle, and installs one FBWebViewManager subclass as
 * the static state. setState must run on a controller built with its WebView, because it hands
 * over the handler, WebView and client. launch() stops any current load and calls start() on that
 * state. Each inner state loads an entry URL; the private client then passes every finished URL to
 * process() and every load error to error(), where the state injects script, redirects or reports
 * through the listeners.
 */
package com.pelsavio.socialprivacyscanner.facebook.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookScanController {
	private static final String TAG = "FacebookScanController";
	private final static String EMPTY_STRING = "";

	/**
	 * Last URL reported finished by the client, kept in a static field shared by all controllers;
	 * it is updated only after the state has processed that page.
	 */
	public static String CURRENT_URL = EMPTY_STRING;
	protected static final String BLANK_URL = "about:blank";
	protected static final String FB_URL_LOGIN_FAILED = "https://www.facebook.com/login.php?login_attempt=1";
	protected static final String FB_URL_HOMEPAGE = "http://www.facebook.com/?sk=welcome";
	protected static final String FB_URL_HOMEPAGE_HTTPS = "https://www.facebook.com/?sk=welcome";
	protected static final String FB_URL_PRIVACY_SETTINGS = "https://www.facebook.com/settings/?tab=privacy&privacy_source=settings_menu";
	protected static final String FB_URL_MESSAGE = "http://www.facebook.com/?sk=nf";
	protected static final String FB_URL_MESSAGE_RESPONSE = "http://www.facebook.com/ajax/updatestatus.php";
	protected static final String FB_URL_LOGOUT = "http://www.facebook.com/logout.php";

	protected static final String FB_URL_LOGIN = "http://www.facebook.com/";
	protected static final String FB_URL_LOGIN_HTTPS = "https://www.facebook.com/";
	protected static final String FB_EXTRA_REDIRECT_HTTP = "http://www.facebook.com/login.php?next=https%3A%2F%2Fwww.facebook.com%2Fsettings%2F%3Ftab%3Dprivacy%26privacy_source%3Dsettings_menu";
	protected static final String FB_EXTRA_REDIRECT_HTTPS = "https://www.facebook.com/login.php?next=https%3A%2F%2Fwww.facebook.com%2Fsettings%2F%3Ftab%3Dprivacy%26privacy_source%3Dsettings_menu";
	protected static final String FB_M_URL_LOGIN_HTTPS = "http://m.facebook.com/?refsrc";
	protected static final String FB_M_URL_HOMEPAGE2 = "http://m.facebook.com/home.php?refsrc";
	protected static final String FB_M_URL_DOWNLOAD = "http://m.facebook.com/download.php";
	protected static final String FB_M_URL_LOGIN_FAILED = "https://m.facebook.com/login.php?refsrc";
	protected static final String FB_M_URL_HOMEPAGE = "http://m.facebook.com/?_rdr";
	public static final String FB_M_URL = "http://m.facebook.com/";
	public static final String FB_M_URL_HTTPS = "https://m.facebook.com/";
	protected static final String FB_M_URL_HOMEPAGE_HTTPS = "https://m.facebook.com/?_rdr";
	protected static final String FB_M_URL_PRIVACY_SETTINGS = "https://m.facebook.com/settings/";
	protected static final String FB_M_URL_PRIVACY_SETTINGS_2 = "https://www.facebook.com/settings?ref=mb&drop";
	protected static final String M_FB_EXTRA_REDIRECT_HTTP = "http://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fsettings%2F&refsrc=http%3A%2F%2Fm.facebook.com%2Fsettings%2F&_rdr";
	protected static final String M_FB_EXTRA_REDIRECT_HTTPS = "https://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fsettings%2F&refsrc=http%3A%2F%2Fm.facebook.com%2Fsettings%2F&_rdr";

	/**
	 * Gap in milliseconds between settings applied one by one in fix-all mode; item i is scheduled
	 * i times this value after the batch starts.
	 */
	public final static int FIX_ALL_DELAY = 500;
	/**
	 * Results sent to the page-finished listener by FacebookCheckLogin: login_success when the
	 * settings page loads, login_fail when Facebook redirects to its login page.
	 */
	public static final String ALREADY_LOGIN_IN = "login_success";
	public static final String NOT_LOGIN_IN = "login_fail";

	/**
	 * Parameters that states read while processing pages, for example the post text or the item id
	 * and value of a setting; getBuilder() clears it.
	 */
	private Map<String, Object> mBundle = new HashMap<String, Object>();
	/**
	 * Static, so every controller instance shares one current state, and any new Builder resets it
	 * to null.
	 */
	private static FBWebViewManager mState;
	private WebView mWebView;
	private TMWebViewClient mClient;
	private Context mContext;
	private Handler mHandler;
	private PageStartedListener mPageStartedListener;
	private PageFinishedListener mPageFinishedListener;
	private ReceivedErrorListener mReceivedErrorListener;

	public interface PageStartedListener {
		void onPageStarted();
	}

	public interface PageFinishedListener {
		void onPageFinished(String url);
	}

	public interface ReceivedErrorListener {

		public void onReceivedError(int errorCode, String description, String failingUrl);
	}

	public class Builder {

		/**
		 * Resets the state, bundle and all three listeners, so settings from an earlier run never
		 * carry over; set listeners after calling getBuilder(), not before.
		 */
		private Builder() {
			mState = null;
			mBundle.clear();
			mPageStartedListener = null;
			mPageFinishedListener = null;
			mReceivedErrorListener = null;
			Logger.info("FacebookScanController builder constructing");
		}

		/**
		 * Wires the state to this controller's handler, WebView and client, so it must be called
		 * before launch(), which calls start() on mState.
		 */
		public Builder setState(FBWebViewManager state) {
			mState = state;
			mState.setHandler(mHandler);
			mState.setWebView(mWebView, mClient);
			return this;
		}

		public Builder addPageStartedListener(PageStartedListener listener) {
			mPageStartedListener = listener;
			return this;
		}

		public Builder addPageFinishedListener(PageFinishedListener listener) {
			mPageFinishedListener = listener;
			return this;
		}

		public Builder addReceivedErrorListener(ReceivedErrorListener listener) {
			mReceivedErrorListener = listener;
			return this;
		}

		/**
		 * Entries replace any earlier value stored under the same key; states cast them to String
		 * when they read them.
		 */
		public Builder putParameter(String key, Object object) {
			mBundle.put(key, object);
			return this;
		}

		/**
		 * Stops any page still loading first, so a late onPageFinished from the previous flow does
		 * not reach the new state; the null check covers controllers built without a WebView.
		 */
		public void launch() {
			if (mWebView != null)
				mWebView.stopLoading();
			mState.start();
		}
	}

	/**
	 * Turns on cookie acceptance and syncs the cookie store so the Facebook session persists
	 * between flows; the client is created here and attached to the WebView only through
	 * Builder.setState.
	 */
	public FacebookScanController(Context context, WebView webView,
			Handler handler) {
		mContext = context;
		mWebView = webView;
		mHandler = handler;
		FBWebViewManager.setContext(mContext);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieSyncManager.createInstance(mContext);
		CookieSyncManager.getInstance().sync();
		mClient = new TMWebViewClient();
		Logger.info("FacebookScanController constructing");
	}

	/**
	 * Builds a controller with no WebView; launch() skips stopLoading when the WebView is null.
	 */
	public FacebookScanController(Context context, Handler handler) {
		this(context, null, handler);
	}

	/**
	 * Routes WebView events into the current state, which is what moves each flow from one page to
	 * the next.
	 */
	private class TMWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.info("'" + url + "' loading");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.info("'" + url + "' loaded");
			// Calls process() before CURRENT_URL is updated, so during processing CURRENT_URL
			// still holds the previously finished page.
			mState.process(url);
			CURRENT_URL = url;
		}

		@Override
		public void onReceivedError (WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.error("Url: " + failingUrl + "  errorCode:" + errorCode + "  " + description);
			// The state's error() runs before the default handling; in LoginMobile and Login it
			// records the code, and every later page then ends the flow.
			mState.error(errorCode, description, failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}


	}

	public FBWebViewManager getState() {
		return mState;
	}

	/**
	 * Quotes any value as a single-quoted JavaScript string literal so it cannot end the string
	 * inside the injected javascript: URL; null becomes the text null.
	 */
	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * Turns a bundle value into a JavaScript argument: a Java null becomes the literal null, bare
	 * numbers and booleans stay unquoted, and anything else is quoted by jsString.
	 */
	private static String jsValue(String value) {
		if (value == null) {
			return "null";
		}
		try {
			JSONTokener tokener = new JSONTokener(value);
			Object parsed = tokener.nextValue();
			// The literal is used only if the tokener reaches the end of the input after it: 42
			// gives 42 and true gives true, but 42 x leaves x behind and is quoted as '42 x';
			// objects and arrays are quoted too.
			if (tokener.nextClean() == 0
					&& (parsed instanceof Number || parsed instanceof Boolean
							|| parsed == JSONObject.NULL)) {
				return parsed.toString();
			}
		} catch (JSONException e) {
			// not a plain literal, passed on as text
		}
		return jsString(value);
	}

	public Builder getBuilder() {
		return new Builder();
	}

	/**
	 * Mobile login check: loads the login page with the default user agent and sorts the finished
	 * URLs into manual login, already signed in, failed or completed.
	 */
	public class LoginMobile extends FBWebViewManager {
		private int _errorCode = 0;
		@Override
		public void start() {
			if (mPageStartedListener != null)
				mPageStartedListener.onPageStarted();
			setDefaultWebViewUserAgent();
			WEB_VIEW.loadUrl(FB_URL_LOGIN_HTTPS);
		}

		@Override
		public void process(String url) {
			// After an error the listener gets one empty result and is then cleared, so later
			// pages of this flow report nothing more.
			if(_errorCode != 0) {
				if (mPageFinishedListener != null) {
					mPageFinishedListener.onPageFinished(EMPTY_STRING);
					mPageFinishedListener = null;
				}
				return;
			}
			// Each branch reports a different result string to the finished listener: manual,
			// empty, or logfail; URLs that match no branch report nothing.
			if (url.startsWith(FB_M_URL_LOGIN_HTTPS)) {
				Logger.info("manual login");
				if (mPageFinishedListener == null)
					return;
				mPageFinishedListener.onPageFinished("manual");
			} else if (url.equals(FB_M_URL_HOMEPAGE)
					|| url.equals(FB_M_URL_HOMEPAGE_HTTPS)) {
				Logger.info("already sign in");
				if (mPageFinishedListener == null)
					return;
				mPageFinishedListener.onPageFinished(EMPTY_STRING);
			} else if (url.startsWith(FB_M_URL_LOGIN_FAILED)
					&& url.endsWith("rdr")
					&& url.indexOf("signup_layout") > 0) {

				Logger.info("login fail");
				if (mPageFinishedListener == null)
					return;

				mPageFinishedListener.onPageFinished("logfail");
			} else if (url.startsWith(FB_M_URL_HOMEPAGE2)
					|| url.startsWith(FB_M_URL_DOWNLOAD)) {
				Logger.info("manual login sucess");
				if (mPageFinishedListener == null)
					return;
				mPageFinishedListener.onPageFinished(EMPTY_STRING);
			}

		}

		@Override
		public void error(int errorCode, String description, String failingUrl) {
			Logger.info("login error occur! " + description);
			_errorCode = errorCode;
			if (mReceivedErrorListener != null)
				mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
		}
	}

	/**
	 * Login on the desktop site: once the login page finishes, the script library is injected and
	 * LogonFB is called with two empty arguments.
	 */
	public class Login extends FBWebViewManager {
		private int _errorCode = 0;
		@Override
		public void start() {
			if (mPageStartedListener != null)
				mPageStartedListener.onPageStarted();
			WEB_VIEW.loadUrl(FB_URL_LOGIN_HTTPS);
		}

		@Override
		public void process(String url) {
			if(_errorCode != 0) {
				if (mPageFinishedListener != null) {
					mPageFinishedListener.onPageFinished(EMPTY_STRING);
					mPageFinishedListener = null;
				}
				return;
			}
			// A finished login page triggers the script; the plain http root URL counts as success
			// further down, and the failed-login URL is only logged.
			if (url.equals(FB_URL_LOGIN_HTTPS)) {
				Logger.info("script login");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WEB_VIEW.evaluateJavascript(
							jsLib,
							new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
							{
								@Override
								public void onReceiveValue(String value)
								{
									Logger.info("onReceiveValue value="+value);
								}
							});
				} else  {
					WEB_VIEW.loadUrl(jsLib);
				}
				// The script library is evaluated before LogonFB is called, because that function
				// comes from jsLib.
				WEB_VIEW.loadUrl("javascript:LogonFB('', '')");
			} else if (url.equals(FB_URL_LOGIN_FAILED)) {
				Logger.info("login fail");
			} else if (url.equals(FB_URL_HOMEPAGE)
					|| url.equals(FB_URL_HOMEPAGE_HTTPS)
					|| url.equals(FB_URL_LOGIN)) {
				Logger.info("login success");
				// The listener is not cleared here, so every later success URL reports again.
				if (mPageFinishedListener != null)
					mPageFinishedListener.onPageFinished(EMPTY_STRING);
			}

		}

		@Override
		public void error(int errorCode, String description, String failingUrl) {
			Logger.info("login error occur! " + description);
			_errorCode = errorCode;
			if (mReceivedErrorListener != null)
				mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
		}

	}

	/**
	 * Posts the bundle's message value to the news feed, waits for the status update response,
	 * then moves on to privacy settings and reports completion there; it does not call the
	 * page-started listener.
	 */
	public class PostWall extends FBWebViewManager {
		public final String MESSAGE = "message";

		@Override
		public void start() {
			WEB_VIEW.loadUrl(FB_URL_MESSAGE);
		}

		@Override
		public void process(String url) {
			if (url.equals(FB_URL_MESSAGE)) {
				String message = (String) mBundle.get(MESSAGE);
				Logger.info("posting message " + message);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WEB_VIEW.evaluateJavascript(
							jsLib,
							new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
							{
								@Override
								public void onReceiveValue(String value)
								{
									Logger.info("onReceiveValue value="+value);
								}
							});
				} else  {
					WEB_VIEW.loadUrl(jsLib);
				}
				// The message goes through jsString, so quotes and other special characters arrive
				// escaped inside the script call.
				WEB_VIEW.loadUrl("javascript:postonFBWall(" + jsString(message) + ");");
			} else if (url.equals(FB_URL_MESSAGE_RESPONSE)) {
				Logger.info("redirect to privacy pgae");
				// The post response URL means the post went through, so this loads the privacy
				// page, and its finish completes the flow.
				WEB_VIEW.loadUrl(FB_URL_PRIVACY_SETTINGS);
			} else if (url.equals(FB_URL_PRIVACY_SETTINGS)) {
				if (mPageFinishedListener != null)
					mPageFinishedListener.onPageFinished(EMPTY_STRING);
			}
		}

		@Override
		public void error(int errorCode, String description, String failingUrl) {
			// Errors are only logged here; the error listener is not called for posts.
			Logger.info("posting error occur! " + description);
		}
	}

	/**
	 * Scans privacy settings: desktop settings pages run TriggerScan, mobile settings or mobile
	 * login redirects run TriggerMFBScan, other mobile pages are redirected to mobile settings,
	 * and unknown URLs are ignored.
	 */
	public class Privacy extends FBWebViewManager {
		@Override
		public void start() {
			if (mPageStartedListener != null)
				mPageStartedListener.onPageStarted();
			WEB_VIEW.loadUrl(FB_M_URL_PRIVACY_SETTINGS);
		}

		@Override
		public void process(String url) {
			if (url.equals(FB_URL_PRIVACY_SETTINGS)
					|| url.equals(FB_EXTRA_REDIRECT_HTTP)
					|| url.equals(FB_EXTRA_REDIRECT_HTTPS)) {
				Logger.info("scan privacy");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WEB_VIEW.evaluateJavascript(
							jsLib,
							new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
							{
								@Override
								public void onReceiveValue(String value)
								{
									Logger.info("onReceiveValue value="+value);
								}
							});
				} else  {
					WEB_VIEW.loadUrl(jsLib);
				}
				WEB_VIEW.loadUrl("javascript:TriggerScan();");
			} else if (url.startsWith(FB_M_URL)
					|| url.startsWith(FB_M_URL_HTTPS)) {
				Logger.info("not correct url, redirct to mFB");
				// Switches the user agent before any mobile page is handled, so the page loaded
				// next is served with that agent.
				setGalaxyNexusWebViewUserAgent();

				if (url.startsWith(FB_M_URL_PRIVACY_SETTINGS)
						|| url.startsWith(M_FB_EXTRA_REDIRECT_HTTP)
						|| url.startsWith(M_FB_EXTRA_REDIRECT_HTTPS)) {
					Logger.info("scan mFB privacy");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						WEB_VIEW.evaluateJavascript(
								jsLib,
								new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
								{
									@Override
									public void onReceiveValue(String value)
									{
										Logger.info("onReceiveValue value="+value);
									}
								});
					} else  {
						WEB_VIEW.loadUrl(jsLib);
					}
					WEB_VIEW.loadUrl("javascript:TriggerMFBScan();");
				} else {
					// After this redirect the code falls through to the shared notification below,
					// so the listener can report completion more than once in a single scan.
					WEB_VIEW.loadUrl(FB_M_URL_PRIVACY_SETTINGS);
					if (mPageFinishedListener == null)
						return;
				}
			} else {
				Logger.info("not match setting page " + url);
				return;
			}
			// Fires on each URL that matched a settings or mobile page, whether a scan ran or a
			// redirect started.
			if (mPageFinishedListener != null)
				mPageFinishedListener.onPageFinished(EMPTY_STRING);
		}

		@Override
		public void error(int errorCode, String description, String failingUrl) {
			Logger.info("privacy error occur! " + description);
			if (mReceivedErrorListener != null)
				mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
		}
	}

	/**
	 * Applies a setting change: a single id/value pair from the bundle, or with fixAll a JSON
	 * array of {id, value} objects applied one by one through the handler.
	 */
	public class ConfigSetting extends FBWebViewManager {
		public final String ITEM_ID = "itemId";
		public final String CURRENT = "current";
		public final String JSON_DATA = "json_data";
		private boolean isFixAll = false;

		public ConfigSetting(boolean fixAll) {
			isFixAll = fixAll;
		}

		@Override
		public void start() {
			Logger.debug("current url: " + WEB_VIEW.getUrl());
			if (mPageStartedListener != null)
				mPageStartedListener.onPageStarted();
			WEB_VIEW.loadUrl(FB_M_URL_PRIVACY_SETTINGS);
		}

		@Override
		public void process(String url) {
			// On desktop settings pages this calls SetFBPSetting and returns without reporting, so
			// the listener is not notified for the desktop path.
			if (url.equals(FB_URL_PRIVACY_SETTINGS)
					|| url.equals(FB_EXTRA_REDIRECT_HTTP) || url.equals(FB_EXTRA_REDIRECT_HTTPS)) {
				String itemId = (String) mBundle.get(ITEM_ID);
				String current = (String) mBundle.get(CURRENT);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WEB_VIEW.evaluateJavascript(
							jsLib,
							new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
							{
								@Override
								public void onReceiveValue(String value)
								{
									Logger.info("onReceiveValue value="+value);
								}
							});
				} else  {
					WEB_VIEW.loadUrl(jsLib);
				}
				WEB_VIEW.loadUrl("javascript:SetFBPSetting(" + jsString(itemId) + ","
						+ jsValue(current) + ")");
				return;

			} else if (url.startsWith(FB_M_URL)
					|| url.startsWith(FB_M_URL_HTTPS)
					|| url.startsWith(FB_M_URL_PRIVACY_SETTINGS_2)) {
				// The www settings URL with ref=mb is grouped with mobile URLs, so it leads to the
				// redirect back to mobile settings below.
				Logger.info("config setting but not correct url, redirct to mFB");

				// Unlike the other checks, the mobile settings URL must match exactly; the same
				// URL with a query string gets the redirect.
				if (url.equals(FB_M_URL_PRIVACY_SETTINGS)
						|| url.startsWith(M_FB_EXTRA_REDIRECT_HTTP)
						|| url.startsWith(M_FB_EXTRA_REDIRECT_HTTPS)) {
					Logger.info("config mFB privacy");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						WEB_VIEW.evaluateJavascript(
								jsLib,
								new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
								{
									@Override
									public void onReceiveValue(String value)
									{
										Logger.info("onReceiveValue value="+value);
									}
								});
					} else  {
						WEB_VIEW.loadUrl(jsLib);
					}
					if (!isFixAll) {
						String itemId = (String) mBundle.get(ITEM_ID);
						String current = (String) mBundle.get(CURRENT);
						WEB_VIEW.loadUrl("javascript:SetMFBPSetting(" + jsString(itemId)
								+ "," + jsValue(current) + ")");
					} else {
						// JSON_DATA is expected as an array text such as
						// [{"id":"a","value":"1"},{"id":"b","value":"true"}]; jsValue sends 1 and
						// true unquoted.
						String json = (String)mBundle.get(JSON_DATA);
						JSONArray jsonArray;
						try {
							jsonArray = new JSONArray(json);
							for (int i=0;i<jsonArray.length();i++) {

								// Without a handler nothing is scheduled, yet the listener still
								// reports success after the loop.
								if (mHandler != null) {
									final int index = i;
									// apply each setting one after another, FIX_ALL_DELAY ms apart
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											JSONObject object;
											try {
												// Runs on the handler at index times FIX_ALL_DELAY:
												// for three items at 0, 500 and 1000 ms; a missing
												// id or value only skips that item.
												object = jsonArray.getJSONObject(index);
												String itemId = object.getString("id");
												String current = object.getString("value");
												WEB_VIEW.loadUrl("javascript:SetMFBPSetting(" + jsString(itemId)
														+ "," + jsValue(current) + ")");
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, i * FIX_ALL_DELAY);
								}
							}

						} catch (JSONException e) {
							// A parse failure is printed and the flow still reports an empty
							// result at the end.
							e.printStackTrace();
						}
					}
				} else {
					setGalaxyNexusWebViewUserAgent();
					// Returns without reporting, so the next finished mobile settings page carries
					// the flow on.
					WEB_VIEW.loadUrl(FB_M_URL_PRIVACY_SETTINGS);
					return;
				}
			} else {
				// Any URL outside Facebook's desktop settings and mobile domains ends the flow
				// with url_not_found.
				if (mPageFinishedListener != null)
					mPageFinishedListener.onPageFinished("url_not_found");
				return;
			}

			// In fix-all mode this fires right after scheduling, before the delayed settings have
			// run.
			if (mPageFinishedListener != null)
				mPageFinishedListener.onPageFinished(EMPTY_STRING);
		}

		@Override
		public void error(int errorCode, String description, String failingUrl) {
			Logger.info("config setting error occur! " + description);
			if (mReceivedErrorListener != null)
				mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
		}
	}

	/**
	 * Decides the login state by loading mobile settings and checking where Facebook lands: the
	 * settings page means signed in, a mobile login redirect means signed out, anything else is
	 * url_not_found.
	 */
	public class FacebookCheckLogin extends FBWebViewManager {

		WebView webView;

		@Override
		public void start() {
			// Keeps the WebView used for this check in a field; process() only looks at the URL it
			// is given.
			webView = WEB_VIEW;
			Logger.debug("current url: " + webView.getUrl());
			if (mPageStartedListener != null)
				mPageStartedListener.onPageStarted();
			webView.loadUrl(FB_M_URL_PRIVACY_SETTINGS);

		}

		@Override
		public synchronized void process(String url) {
			if (url.startsWith(FB_M_URL_PRIVACY_SETTINGS)) {
				if (mPageFinishedListener == null)
					return;
				mPageFinishedListener.onPageFinished(ALREADY_LOGIN_IN);

			} else if (url
					.startsWith(M_FB_EXTRA_REDIRECT_HTTP)
					|| url.startsWith(M_FB_EXTRA_REDIRECT_HTTPS)) {
				if (mPageFinishedListener == null)
					return;
				mPageFinishedListener.onPageFinished(NOT_LOGIN_IN);

			} else {
				if (mPageFinishedListener == null)
					return;
				mPageFinishedListener.onPageFinished("url_not_found");

			}
		}

		@Override
		public void error(int errorCode, String description, String failingUrl) {
			Logger.info("config setting error occur! " + description);
		}

	}

	/**
	 * Logs out by running the script's logout() on the current page, or on the desktop settings
	 * page when the WebView has no URL yet, and clears WebView data once a logout URL loads.
	 */
	public class Logout extends FBWebViewManager {

		@Override
		public void start() {

			String currentUrl = WEB_VIEW.getUrl();
			Logger.debug("current url: " + currentUrl);
			// A null URL means no page is loaded to run the script on, so the settings page is
			// loaded first and process() injects logout() when it finishes.
			if (currentUrl != null) {
				// Already on the logout page means nothing is left to do, so completion is
				// reported at once.
				if (currentUrl.equals(FB_URL_LOGOUT)) {
					if (mPageFinishedListener != null)
						mPageFinishedListener.onPageFinished(EMPTY_STRING);
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WEB_VIEW.evaluateJavascript(
							jsLib,
							new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
							{
								@Override
								public void onReceiveValue(String value)
								{
									Logger.info("onReceiveValue value="+value);
								}
							});
				} else  {
					WEB_VIEW.loadUrl(jsLib);
				}
				WEB_VIEW.loadUrl("javascript:logout();");
			} else {
				WEB_VIEW.loadUrl(FB_URL_PRIVACY_SETTINGS);
			}
		}

		@Override
		public void process(String url) {

			// A URL containing stype=lo or the logout URL counts as logged out; the cleanup and
			// report run on each such page.
			if (url.indexOf("stype=lo") != -1 || url.equals(FB_URL_LOGOUT)) {
				Logger.info("logout sucess");

				// Clear all web cache
				WEB_VIEW.clearFormData();
				WEB_VIEW.clearHistory();
				// Passing true also deletes the disk cache, not only cached data in memory.
				WEB_VIEW.clearCache(true);

				if (mPageFinishedListener != null)
					mPageFinishedListener.onPageFinished(EMPTY_STRING);

			} else if(url.equals(FB_URL_PRIVACY_SETTINGS)){

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WEB_VIEW.evaluateJavascript(
							jsLib,
							new ValueCallback<String>()     // evaluateJavascript requires Android API 19 (Android 4.4) or later
							{
								@Override
								public void onReceiveValue(String value)
								{
									Logger.info("onReceiveValue value="+value);
								}
							});
				} else  {
					WEB_VIEW.loadUrl(jsLib);
				}
				WEB_VIEW.loadUrl("javascript:logout();");
			}

		}

		@Override
		public void error(int errorCode, String description, String failingUrl) {
			Logger.info("logout error occur! " + description);
			if (mReceivedErrorListener != null)
				mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
		}

	}

}
