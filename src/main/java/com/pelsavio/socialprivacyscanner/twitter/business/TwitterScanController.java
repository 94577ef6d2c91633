/*
 * Runs Twitter privacy steps in one shared WebView: checking login, scanning and changing
 * settings, each a TWWebViewManager subclass. A caller gets a Builder, which clears the previous
 * step, parameters and listeners, then sets a step, adds listeners and parameters, and calls
 * launch, which makes the step load the settings page. TMWebViewClient forwards every page start,
 * finish and error to the static current step, whose process decides, often after a delay, whether
 * to inject the script library and call its functions. Setting a step binds the caller's Handler
 * to the JavaScript bridge, and the step reads parameters and listeners from the controller.
 */
package com.pelsavio.socialprivacyscanner.twitter.business;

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
import org.json.JSONObject;

public class TwitterScanController {
    public static final long PAGE_LOAD_MAX_TIME = 30000;

    /**
     * Milliseconds to wait after a page finishes before scanning or configuring; any new page
     * start or finish cancels the wait.
     */
    public static final long JUDGE_NEW_TWITTER_LAYOUT_DELAY = 5000;

    public static final int FIX_ALL_DELAY = 500;

    /**
     * Reported by TwitterCheckLogin to the PageFinishedListener, as is NOT_LOGIN_IN.
     */
    public static final String ALREADY_LOGIN_IN= "login_success";

    public static final String NOT_LOGIN_IN= "login_fail";

    /**
     * Within this class only the new-layout fix-all path sets it, to NEW; after that
     * TwitterConfigSetting.process skips its delay.
     */
    public static TwitterLayoutState sTwitterLayoutState;
    protected static final String TWITTER_MOBILE_SETTINGS =
            "https://mobile.twitter.com/settings";
    protected static final String TWITTER_PRIVACY_SETTINGS =
            "https://twitter.com/settings/safety";
    private static final String EMPTY_STRING ="";
    private static final String TWITTER_MOBILE_SETTINGS_URL =
            "https://mobile.twitter.com/settings/safety";
    private static final String TWITTER_MOBILE_SETTINGS_URL_REDIRECT =
            "https://twitter.com/login?redirect_after_login=%2Fsettings%2Fsafety";
    private static final String TWITTER_LOGIN_URL =
            "https://twitter.com/login";
    private static final String TWITTER_HOME_URL =
            "https://twitter.com/home";
    /**
     * Updated after each page finish, once the step's process has run.
     */
    public static String CURRENT_URL = EMPTY_STRING;
    private static final String TAG = "TwitterScanController";

    /**
     * Static, so every controller instance and its client forward events to whichever step was set
     * last.
     */
    private static TWWebViewManager mState;

    private Context mContext;

    private Handler mHandler;

    private TMWebViewClient mClient;

    private WebView mWebView;

    private PageStartedListener mPageStartedListener;

    private PageFinishedListener mPageFinishedListener;

    private ReceivedErrorListener mReceivedErrorListener;

    /**
     * Step parameters; TwitterConfigSetting casts the values under its key constants to String, so
     * other types there cause a ClassCastException.
     */
    private Map<String, Object> mBundle = new HashMap<String, Object>();

    /**
     * Constructor
     * @param context
     */
    public TwitterScanController(final Context context, final Handler handler) {
        this(context, null, handler);
    }

    /**
     * Constructor
     * @param context
     * @param webView
     */
    public TwitterScanController(Context context, WebView webView, final Handler handler) {
        mContext = context;
        mWebView = webView;
        mHandler = handler;

        // Must come before any setState, since setWebView builds a WebView from this context when
        // none is given.
        TWWebViewManager.setContext(mContext);

        // Enables cookies and creates and syncs the CookieSyncManager so the WebView keeps cookies
        // between page loads.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();

        mClient = new TMWebViewClient();

        Logger.debug("TwitterScanController constructing");
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. Example: a\b'c becomes a\\b\'c. A null input stays null, and string
        // concatenation then puts the text null inside the quotes.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A builder to build TwitterScanController
     */
    public class Builder {

        /**
         * Private, so builders come from getBuilder. Clearing the static step means setState must
         * run before launch, or launch throws a NullPointerException; the bundle and listeners are
         * cleared too, so nothing carries over from the previous step.
         */
        private Builder() {
            mState = null;

            mBundle.clear();

            // reset all listeners
            mPageFinishedListener = null;
            mPageStartedListener = null;
            mReceivedErrorListener = null;

            Logger.debug("TwitterScanController builder constructing");
        }

        /**
         * Add PageFinishedListener
         * @param pageFinishedListener
         * @return this
         */
        public Builder addPageFinishedListener(PageFinishedListener pageFinishedListener) {
            mPageFinishedListener = pageFinishedListener;
            return this;
        }

        /**
         * Add PageStartedListener
         * @param pageStartedListener
         * @return this
         */
        public Builder addPageStartedListener(PageStartedListener pageStartedListener) {
            mPageStartedListener = pageStartedListener;
            return this;
        }

        /**
         * Add addReceivedErrorListener
         * @param receivedErrorListener
         * @return this
         */
        public Builder addReceivedErrorListener(ReceivedErrorListener receivedErrorListener) {
            mReceivedErrorListener = receivedErrorListener;
            return this;
        }

        /**
         * Start the current Task/Step
         */
        public void launch() {
            // mWebView is null when the controller was built without one; then nothing is stopped
            // here before start.
            if (mWebView != null) {
                mWebView.stopLoading();
            }
            mState.start();
        }

        /**
         * Put parameters
         * @return this
         */
        public Builder putParameter(String key, Object value) {
            mBundle.put(key, value);
            return this;
        }

        /**
         * Set a Task/Step
         * @return this
         */
        public Builder setState(TWWebViewManager state) {
            // The handler is set before the WebView so the bridge object added in setWebView
            // reports to this caller; setWebView itself only configures on its first call.
            mState = state;
            mState.setHandler(mHandler);
            mState.setWebView(mWebView, mClient);
            return this;
        }

    }

    /**
     * The private WebViewClient which handles exceptions and call corresponding states of some current implementation of TWWebViewManager
     */
    private class TMWebViewClient extends WebViewClient {

        /**
         * URL of the previous finished page, used to notice a second finish of the same URL.
         */
        String lastUrl = EMPTY_STRING;

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug("'" + url + "' loaded");

            // Counts only a repeat finish of the same URL after a start. Example: the settings
            // page finishes with no count, is reloaded, onPageStarted resets the count to 0, and
            // the second finish raises it to 1.
            if (url.equals(lastUrl) && mState.isPageStarted) {
                mState.incFinishCount();
            }

            // Dropping earlier countdowns before process means only the latest finished page can
            // trigger a delayed step.
            mState.removeAllPendingTasks();

            mState.process(url);

            // Set after process, so during process CURRENT_URL still holds the previous page.
            CURRENT_URL = url;
            lastUrl = url;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("'" + url + "' loading");

            // reset finish counts every time load start
            mState.isPageStarted = true;
            mState.resetFinishCount();
            mState.incLoadStartCount();
            mState.removeAllPendingTasks();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            Logger.error("Url: " + failingUrl + "  errorCode:" + errorCode + "  " + description);
            // The step is told first, then the default handling runs.
            mState.error(errorCode, description, failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * PageFinishedListener, which will be called when a page loading done
     */
    public interface PageFinishedListener {
        /**
         * Receives ALREADY_LOGIN_IN, NOT_LOGIN_IN, "url_not_found" or an empty string from the
         * steps here.
         */
        public void onPageFinished(String isAlreadyLoginInOrNot);
    }

    /**
     * PageStartedListener, which will be called when a page loading started
     */
    public interface PageStartedListener {
        public void onPageStarted();
    }

    /**
     * ReceivedErrorListener, which will be called when error occurred during loading page
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    public interface ReceivedErrorListener {
        public void onReceivedError(int errorCode, String description, String failingUrl);
    }

    public Builder getBuilder() {
        return new Builder();
    }

    /**
     * Returns the static step, which another controller's builder may have replaced.
     */
    public TWWebViewManager getState() {
        return mState;
    }

    /**
     * Check whether the user is logged in
     */
    public class TwitterCheckLogin extends TWWebViewManager {

        WebView webView;

        /**
         * Constructor
         *
         */
        public TwitterCheckLogin() {
        }

        @Override
        public void error(int errorCode, String description, String failingUrl) {
            Logger.debug("config setting error occur! " + description);
            if (mReceivedErrorListener != null) {
                mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public synchronized void process(String loadedUrl) {
            // Runs on every finished page, so the listener can be called several times per launch.
            // Matching is exact string equality: the settings page means logged in and the login
            // redirect means logged out, while any other URL, including one with a trailing slash
            // or query, yields url_not_found.
            if (loadedUrl.equals(TWITTER_PRIVACY_SETTINGS)) {
                if (mPageFinishedListener == null) return;
                mPageFinishedListener.onPageFinished(ALREADY_LOGIN_IN);
            }
            else if(loadedUrl.equals(TWITTER_MOBILE_SETTINGS_URL_REDIRECT)){
                if (mPageFinishedListener == null) return;
                mPageFinishedListener.onPageFinished(NOT_LOGIN_IN);
            }
            else {
                if (mPageFinishedListener == null) return;
                mPageFinishedListener.onPageFinished("url_not_found");
            }
        }

        @Override
        public void start() {
            // Reads the static WebView, so setState must have called setWebView; the listener is
            // told before the load starts.
            webView = WEB_VIEW;
            Logger.info("current url: " + webView.getUrl());
            if (mPageStartedListener != null) {
                mPageStartedListener.onPageStarted();
            }
            webView.loadUrl(TWITTER_PRIVACY_SETTINGS);
        }

    }

    /**
     * Privacy Scan
     */
    public class TwitterPrivacy extends TWWebViewManager {

        WebView webView;
        public final String ITEM_ID = "itemId";
        public final String CURRENT = "current";

        private boolean isUpdating = false;

        /**
         * Constructor
         *
         */
        public TwitterPrivacy() {
        }

        private void processInner(String loadedUrl) {
            // Only the settings page is scanned, and isUpdating is set so later countdowns on this
            // step skip the scan. On any other URL isUpdating stays false, so a later finish can
            // still scan.
            if (loadedUrl.equals(TWITTER_PRIVACY_SETTINGS)) {
                isUpdating = true;
                // evaluateJavascript exists from KitKat on; older versions run the same prefixed
                // string through loadUrl. The library is sent before TriggerScan is called, so the
                // call follows the library's definitions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(twjsLib, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Logger.debug("onReceiveValue value=" + value);
                        }
                    });
                } else {
                    webView.loadUrl(twjsLib);
                }
                webView.loadUrl("javascript:TriggerScan();");
                if (mPageFinishedListener == null) return;
                // The listener is told right after the calls are sent, not when the scan in the
                // page finishes.
                mPageFinishedListener.onPageFinished(EMPTY_STRING);
            }
            else {
                if (mPageFinishedListener == null) return;
                mPageFinishedListener.onPageFinished("url_not_found");
            }
        }

        @Override
        public void error(int errorCode, String description, String failingUrl) {
            Logger.debug("config setting error occur! " + description);
            if (mReceivedErrorListener != null) {
                mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public synchronized void process(final String loadedUrl) {

            // Each finished page starts a fresh countdown, as long as some page load has started.
            // Example: the settings page finishes at 0 s and a redirect starts at 2 s, cancelling
            // the countdown; the final page finishes at 3 s and the scan runs at 8 s.
            if (pageLoadStartCount > 0 && mDelayHandler != null) {
                Logger.info("TwitterScanController", "5 seconds count down to scan");
                mDelayHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Checked again when the timer fires, since a scan may already
                                // have run.
                                if (pageLoadStartCount > 0 && !isUpdating) {
                                    Logger.info("TwitterScanController",
                                            "5 seconds count down finish, do scan");
                                    processInner(loadedUrl);
                                }
                            }
                        }, JUDGE_NEW_TWITTER_LAYOUT_DELAY
                );
            }
        }

        @Override
        public void start() {
            webView = WEB_VIEW;
            Logger.info("current url: " + webView.getUrl());
            if (mPageStartedListener != null) {
                mPageStartedListener.onPageStarted();
            }
            webView.loadUrl(TWITTER_PRIVACY_SETTINGS);
        }

    }

    /**
     * Config settings
     */
    public class TwitterConfigSetting extends TWWebViewManager {

        WebView webView;

        public final String ITEM_ID = "itemId";
        public final String CURRENT = "current";
        public final String PASSWORD = "password";
        public final String JSON_DATA = "json_data";

        private boolean isUpdating = false;

        private boolean isFixAll = false;

        /**
         * Constructor
         *
         */
        public TwitterConfigSetting(boolean isJustFixAllAndCheckLayout) {
            // When true, the step applies the JSON_DATA list instead of one item, choosing a form
            // by the detected layout.
            isFixAll = isJustFixAllAndCheckLayout;
        }

        private void processInner(String loadedUrl, boolean layoutIsNew) {
            if (loadedUrl.equals(TWITTER_PRIVACY_SETTINGS)) {
                isUpdating = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(twjsLib, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Logger.debug("onReceiveValue value=" + value);
                        }
                    });
                } else {
                    webView.loadUrl(twjsLib);
                }
                // Single-item mode sends the itemId, current and password parameters to
                // SetTWPSetting.
                if (!isFixAll) {

                    String itemID = (String) mBundle.get(ITEM_ID);
                    String current = (String) mBundle.get(CURRENT);
                    String pw = (String) mBundle.get(PASSWORD);

                    webView.loadUrl(
                            "javascript:SetTWPSetting('" + escapeJs(itemID) + "', '" + escapeJs(current)
                                    + "', '" + escapeJs(pw) + "')"
                    );
                }
                else {
                    // New layout: only the first element of the JSON array is applied, using its
                    // id and value fields. Old layout: the whole JSON string goes to
                    // SetTWPSettings.
                    if (layoutIsNew) {
                        Logger.info(TAG, "fix all twitter risk on the new twitter layout.");
                        // Recorded statically so later process calls on any TwitterConfigSetting
                        // skip the layout countdown.
                        sTwitterLayoutState = TwitterLayoutState.NEW;
                        String json = (String) mBundle.get(JSON_DATA);
                        String pw = (String) mBundle.get(PASSWORD);
                        try {
                            JSONArray jsonArray = new JSONArray(json);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String itemID = jsonObject.getString("id");
                            String oppositeCurrentValue = jsonObject.getString("value");
                            webView.loadUrl("javascript:SetTWPSetting('" + escapeJs(itemID) +
                                    "', '" + escapeJs(oppositeCurrentValue) + "', '" + escapeJs(pw) + "')");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        String json = (String) mBundle.get(JSON_DATA);
                        String pw = (String) mBundle.get(PASSWORD);
                        webView.loadUrl("javascript:SetTWPSettings('" + escapeJs(json) + "','"
                                + escapeJs(pw) + "')");
                    }
                }
            }
            else {
                if (mPageFinishedListener == null) return;
                mPageFinishedListener.onPageFinished("url_not_found");
            }
        }

        @Override
        public void error(int errorCode, String description, String failingUrl) {
            Logger.debug("config setting error occur! " + description);
            if (mReceivedErrorListener != null) {
                mReceivedErrorListener.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public synchronized void process(final String loadedUrl) {

            // Once the new layout is known, the settings page is configured as soon as it
            // finishes, and only once per step.
            if (sTwitterLayoutState == TwitterLayoutState.NEW) {
                Logger.info("TwitterScanController", "processing fix all, no need to wait again");

                if (!isUpdating && loadedUrl.equals(TWITTER_PRIVACY_SETTINGS)) {
                    isUpdating = true;
                    processInner(loadedUrl, true);
                }

                return;
            }

            // Unlike the scan step, no countdown is posted once updating has begun.
            if (pageLoadStartCount > 0 && mDelayHandler != null && !isUpdating) {
                Logger.info("TwitterScanController", "5 seconds count down to config");
                mDelayHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!isUpdating) {
                                    // The number of page starts picks the layout: exactly one
                                    // start is taken as the new layout, more than one as the old.
                                    // Example: a direct load gives 1 and the new-layout path,
                                    // while a load passing through two redirects gives 3 and the
                                    // old-layout path.
                                    if (pageLoadStartCount == 1) {
                                        Logger.info("TwitterScanController",
                                                "5 seconds count down finish," +
                                                        " new twitter layout, do config");
                                        processInner(loadedUrl, true);
                                    } else if (pageLoadStartCount > 1) {
                                        Logger.info("TwitterScanController",
                                                "5 seconds count down finish," +
                                                        " old twitter layout, do config");
                                        processInner(loadedUrl, false);
                                    }
                                }
                            }
                        }, JUDGE_NEW_TWITTER_LAYOUT_DELAY
                );
            }
        }

        @Override
        public void start() {
            webView = WEB_VIEW;
            Logger.info("current url: " + webView.getUrl());
            if (mPageStartedListener != null) {
                mPageStartedListener.onPageStarted();
            }
            webView.loadUrl(TWITTER_PRIVACY_SETTINGS);
        }
    }
}
