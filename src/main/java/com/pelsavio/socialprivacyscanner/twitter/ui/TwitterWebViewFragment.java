/*
 * Drives an embedded browser through Twitter sign-in, works out which account is signed in, and
 * then hands off to the privacy result screen. onResume configures the WebView and opens the login
 * page. The WebViewClient reacts to each finished page: a home page saves the Twitter cookie and
 * either opens the account settings page or starts the scan. On the account settings page an
 * injected script library reports the account name back through the "twsa_js" bridge. Shared flags
 * (isDoScan, mCancel, bNetworkErrorOccurred, isAccountVisible, mShouldLoad) keep the scan to one
 * trigger, and two broadcast receivers and the error dialogs let network loss, recovery or a
 * cancel broadcast redirect or end the flow.
 */
package com.pelsavio.socialprivacyscanner.twitter.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.socialprivacyscanner.NoNetworkActivity;
import com.pelsavio.socialprivacyscanner.PrivacyResultFragment;
import com.pelsavio.socialprivacyscanner.base.BaseFragment;
import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.base.WebViewControl;
import com.pelsavio.socialprivacyscanner.twitter.business.TWJScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.twitter.business.TWWebViewManager;
import com.pelsavio.socialprivacyscanner.twitter.business.TwitterScanController;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

public class TwitterWebViewFragment extends BaseFragment {
    private static final String TAG = "TwitterWebViewFragment";

    private final static String TWITTER_HOME_URL = "https://twitter.com/home";
    private final static String TWITTER_MOBILE_HOME_URL = "https://mobile.twitter.com/home";
    private final static String TWITTER_LOGIN_URL = "https://twitter.com/login";
    private final static String TWITTER_MOBILE_LOGIN_URL = "https://mobile.twitter.com/login";
    private final static String TWITTER_SETTINGS_URL = "https://twitter.com/settings/safety";
    private final static String TWITTER_MOBILE_SETTINGS_URL = "https://mobile.twitter.com/settings/safety";
    private final static String TWITTER_MAIN_URL = "https://twitter.com/";
    private final static String TWITTER_MOBILE_MAIN_URL = "https://mobile.twitter.com/";
    private final static String TWITTER_MAIL_URL = "https://twitter.com/settings/account";
    private final static String TWITTER_MOBILE_MAIL_URL = "https://mobile.twitter.com/settings/account";
    AsyncTask<Void, Void, Void> mAUTask;
    private Activity mActivity;
    private boolean isDoLogin = false;
    private boolean isDoScan = false;
    private boolean isRunning = false;
    TwitterScanController twScanController;
    public WebView mWebView = null;
    public WebView browser = null;

    enum ScanState {
        INIT,
        PRIVACY,
        SCAN
    }

    /**
     * INIT until settings() first runs, then PRIVACY; the network recovery receiver uses it to
     * choose between reloading the login page and retrying settings().
     */
    ScanState mScanState = ScanState.INIT;

    /**
     * Cleared once the login, home or account page finishes loading, so a later onResume does not
     * reload the login page and register the recovery receiver again.
     */
    private boolean mShouldLoad = true;

    /**
     * Set when the user backs out of the progress dialog; settings() then returns at once, so a
     * late account callback cannot start a scan.
     */
    private boolean mCancel = false;
    private boolean bNetworkErrorOccurred = false;

    /**
     * Guards against a second account callback: the first non-empty name sets it, and any call
     * after that returns before storing or posting again.
     */
    private boolean isAccountVisible = false;
    // The page the browser shows; the account bridge is honoured only for Twitter pages.
    private volatile String mPageUrl;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; the JS bridge uses it to run settings() off the bridge thread.
     */
    Handler mHandler = new Handler();

    // ========================= API =========================

    public static TwitterWebViewFragment newInstance() {
        TwitterWebViewFragment fragment = new TwitterWebViewFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Marks the view as live for activityExist(), which the error dialogs check; onDestroyView
        // clears it.
        isRunning = true;
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug("MainActivity onDestroy");
        isRunning = false;
        // Drops any settings() call still posted by the JS bridge, so it cannot add the result
        // fragment after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        if (mAUTask != null) {
            mAUTask.cancel(true);
        }

        // Broadcast with the "message" extra set to "dismiss" whenever an activity is attached.
        Intent it = new Intent("android.intent.action.MAIN").putExtra("message", "dismiss");
        if (mActivity != null) {
            mActivity.sendBroadcast(it);

            // The network receiver is registered only in onResume when a load is pending and the
            // network is up, so unregistering it can throw; the exception is ignored.
            try {
                mActivity.unregisterReceiver(mNetworkRecoveryReceiver);
            } catch(Exception e){
                // receiver may not have been registered
            }
            try {
                mLbm.unregisterReceiver(mCancelScanReceiver);
            } catch(Exception e){
                // receiver may not have been registered
            }
        }
        try {
            if (browser != null) {
                // Turning off JavaScript stops the page from calling into the bridges while the
                // fragment is being torn down.
                browser.getSettings().setJavaScriptEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Drops every cookie and restores only the saved Facebook cookies before going back, so
        // the Twitter session is not kept.
        syncCookie();
        FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 1, FragmentCacheHelper.TWITTER_LOGIN);
        // Returns true so the caller treats the back press as handled.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // True only until the first relevant page has finished loading, so returning to this
        // fragment later does not restart sign-in.
        if(mShouldLoad) {
            if(mActivity != null) {
                // Without a connection the user goes to the no-network screen, and the WebView is
                // neither set up nor loaded.
                if (!checkNetworkStatus()) {
                    Logger.debug("Resume - no network");
                    startActivity(new Intent(mActivity, NoNetworkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    return;
                }
                mActivity.registerReceiver(mNetworkRecoveryReceiver, new IntentFilter(CONNECTIVITY_ACTION));
                setupLoginWV();
                // Taken from WebViewControl; the progress dialog's back-key handler stops and
                // clears this view.
                mWebView = WebViewControl.getTwWebView(mActivity);
                loginTW();
            }
        }
    }

    public WebView getBrowser() {
        return browser;
    }

    // ========================= private =========================

    private void initData() {
        //Register Cancel Scan
        IntentFilter newIntentFilter = new IntentFilter();
        // The cancel action comes through the app-local broadcast manager, and its receiver
        // removes this fragment.
        newIntentFilter.addAction(ACTION_CANCEL_SCAN);
        if (mActivity != null) {
            mLbm = LocalBroadcastManager.getInstance(mActivity);
            mLbm.registerReceiver(mCancelScanReceiver, newIntentFilter);
        }

        // This check runs in onCreateView; onResume repeats it before it loads anything.
        if(!checkNetworkStatus() && mActivity != null) {
            Logger.info("no network on MainActivity");
            startActivity(new Intent(mActivity, NoNetworkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        }
    }

    private void initView(View view) {
        browser = (WebView) view.findViewById(R.id.webview);
    }

    private void loginTW() {
        // goto twitter login page
        Logger.debug("flow - go login");
        // Always starts from the desktop login URL; onPageFinished then takes the flow forward as
        // Twitter redirects.
        browser.loadUrl(TWITTER_LOGIN_URL);
        browser.setVisibility(View.VISIBLE);
    }

    private void settings(boolean bSettings) {
        Logger.debug("flow - setting page");
        // Each of the three guards leaves isDoScan and mScanState unchanged, so later home page
        // loads can still look for the account.
        if(mCancel) {
            Logger.info("already cancelled");
            return;
        }

        if(bNetworkErrorOccurred) {
            return;
        }

        if(mActivity == null) {
            return;
        }
        // Once set, onPageFinished ignores home and account pages, and navigation to the safety
        // settings page is blocked.
        isDoScan = true;
        mScanState = ScanState.PRIVACY;
        Logger.debug("flow - trigger scan");
        FragmentCacheHelper.getInstance().addFragment(getFragmentManager(),
                PrivacyResultFragment.newInstance(1, "", false), 1, FragmentCacheHelper.TWITTER_RESULT);
        // Clearing the page stops any further page callbacks from Twitter content while the result
        // fragment is shown.
        browser.loadUrl("about:blank");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupLoginWV() {
        // Read once here and captured by loadJsLib, which injects it into the account settings
        // page.
        final String jsLib = TWWebViewManager.GetTwitterJsLib();

        WebSettings webSettings = browser.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptEnabled(true);

        Logger.debug("TAG", "User Agent:" + webSettings.getUserAgentString());
        // Replaces the default mobile user agent with a fixed desktop-browser string, so Twitter
        // serves its desktop pages; the URL checks in onPageFinished compare against desktop URLs.
        String userAgent = "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko";
        webSettings.setUserAgentString(userAgent);

        ViewUtil.configureWebView(browser);

        CookieManager.getInstance().setAcceptCookie(true);
        // The cookie sync manager must exist before sync() is called; cookies are flushed here so
        // that a session stored earlier is visible to the new login load.
        CookieSyncManager.createInstance(mActivity);
        CookieSyncManager.getInstance().sync();

        // Its public @JavascriptInterface methods are exposed to page scripts as "twsa_js";
        // WebView calls them on a background thread, not the UI thread.
        class JsBridge {
            private void log(String tag, String s) {
                // Empty or null tag or message is dropped without logging anything.
                if(tag==null || tag.length()==0
                        || s==null || s.length()==0) {
                    return;
                }
                // log long messages in chunks of 1024 characters
                if(s.length()>1024) {
                    // Splits long messages into 1024-character pieces, e.g. 2500 characters are
                    // logged as 1024, 1024 and then the remaining 452 after the loop.
                    while(s.length()>1024) {
                        String temp = s.substring(0, 1024);
                        s = s.substring(1024);
                        Logger.verbose(tag, temp);
                    }
                }
                Logger.verbose(tag, s);
            }

            @JavascriptInterface
            public void printLog(String msg) {
                log("printLog: ", msg);
            }

            @JavascriptInterface
            public void notifyLoggedIn() {
                Logger.debug("notifyLoggedIn");
            }

            @JavascriptInterface
            public void notifyLoginAccount(String accName, String accName2) {
                Logger.debug("notifyLoginAccount: " + accName + " " + accName2);
                // The URL is read once into a local, because onPageStarted and onPageFinished may
                // change the volatile field while this check runs.
                String page = mPageUrl;
                // Only pages on the twitter.com or mobile.twitter.com origin can report an
                // account; calls made while any other page is loaded return without effect.
                if (page == null || !(page.startsWith(TWITTER_MAIN_URL) || page.startsWith(TWITTER_MOBILE_MAIN_URL))) {
                    return;
                }
                // The first name is preferred; the second is used only when the first is null or
                // empty, and nothing happens when both are empty.
                if(!TextUtils.isEmpty(accName)) {
                    if (isAccountVisible) {
                        return;
                    }
                    isAccountVisible = true;
                    // The stored name lets BackToFPSAPhoneAccount skip the account page on later
                    // home-page loads.
                    SharedPreferenceControl.putString("twitterlogingAcc", accName);
                    // settings() touches the fragment manager and the WebView, so it is posted to
                    // mHandler rather than run on the bridge thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            settings(true);
                        }
                    });
                } else if(!TextUtils.isEmpty(accName2)) {
                    if (isAccountVisible) {
                        return;
                    }
                    isAccountVisible = true;
                    SharedPreferenceControl.putString("twitterlogingAcc", accName2);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            settings(true);
                        }
                    });
                }

            }

        }
        browser.addJavascriptInterface(new JsBridge(), "twsa_js");
        // Exposed to page scripts as "external", next to the "twsa_js" bridge.
        browser.addJavascriptInterface(new TWJScriptNotifyHandler(), "external");

        browser.requestFocus(View.FOCUS_DOWN);
        browser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Gives the WebView focus on touch so that the page's text fields can
                        // receive keyboard input; returning false lets the WebView handle the
                        // touch as usual.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        browser.setWebViewClient(new WebViewClient() {
            private void showProgressDialog(String message) {
                try {
                    // The dialog is built once and reused, so the message passed on later calls is
                    // ignored; it cannot be cancelled by touch, and only the back key ends it
                    // early.
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity) {
                            @Override
                            public boolean onKeyDown(int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    Logger.info("mProgressDialog onKeyDown KEYCODE_BACK");

                                    // Back during loading ends the sign-in: it clears the shared
                                    // Twitter WebView, drops the cookies and stored login, and
                                    // sets mCancel so a pending account callback will not scan.
                                    if (mWebView != null) {
                                        mWebView.stopLoading();
                                        mWebView.clearFormData();
                                        mWebView.clearHistory();
                                        mWebView.clearCache(true);
                                    }

                                    syncCookie();

                                    dismiss();
                                    clearLoginInfo();
                                    mCancel = true;
                                    FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 1, FragmentCacheHelper.TWITTER_LOGIN);
                                }
                                return super.onKeyDown(keyCode, event);
                            }
                        };
                        mProgressDialog.setTitle("");
                        mProgressDialog.setMessage(message);
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setCancelable(false);
                    }

                    // Any exception while showing, such as a window that is no longer valid, is
                    // swallowed and the load carries on without a dialog.
                    mProgressDialog.show();
                } catch (Exception e) {
                }
            }

            private void CheckURL(String url) {
                Logger.info("CheckURL= " + url);
            }

            private void BackToFPSAPhoneAccount(){
                // A stored account name means the account was already read, so the scan can start
                // without loading the account settings page.
                String account = SharedPreferenceControl.getString("twitterlogingAcc", null);

                // no stored account yet: open the account settings page to read it
                if(TextUtils.isEmpty(account)) {
                    browser.loadUrl(TWITTER_MAIL_URL);
                } else {
                    settings(true);
                }
            }

            private void loadJsLib() {
                // evaluateJavascript exists from KitKat on; older versions pass the same string to
                // loadUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //For Android version >= 4.4
                    browser.evaluateJavascript(jsLib, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Logger.debug("onReceiveValue value=" + value);
                        }
                    });
                } else {
                    //For Android version < 4.4
                    browser.loadUrl(jsLib);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.info("OnPageFinished - " + url);
                // Recorded so that notifyLoginAccount can check which page is showing when a
                // script calls it.
                mPageUrl = url;

                dismissProgressDialog();
                if (url.equals(TWITTER_HOME_URL) || url.equals(TWITTER_MAIN_URL) ||
                        url.equals(TWITTER_MOBILE_HOME_URL) || url.equals(TWITTER_MOBILE_MAIN_URL)) {
                    // Cookies are read for the desktop main URL even when the mobile home page
                    // finished, and saved to AppPrefs.
                    AppPrefs.setTwitterCookie(CookieManager.getInstance().getCookie(TWITTER_MAIN_URL));

                    // Before a scan: with no stored account the account settings page is loaded
                    // next, otherwise settings() starts the scan; once scanning, the return also
                    // leaves mShouldLoad as it is.
                    if(!isDoScan) {
                        Logger.info("check if already signed in");
                        BackToFPSAPhoneAccount();
                    } else {
                        return;
                    }
                } else if (url.contains(TWITTER_MAIL_URL)) {
                    if(!isDoScan) {
                        Logger.info("phone account page loaded");
                    } else {
                        return;
                    }

                    loadJsLib();
                    // GetAccount() is called only after the library has been injected into this
                    // page; the account name comes back through twsa_js.notifyLoginAccount.
                    browser.loadUrl("javascript:GetAccount();");
                } else if(url.equals(TWITTER_LOGIN_URL)) {
                    // login page: only stop loading again on resume
                } else {
                    // Any other page leaves mShouldLoad set, so a later onResume loads the login
                    // page again.
                    return;
                }

                mShouldLoad = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.info("onPageStarted - " + url);
                // Updated at the start of each load as well, so a bridge call made during
                // navigation is checked against the page being loaded.
                mPageUrl = url;
                // The loading dialog is skipped while the browser view is GONE.
                if (browser.getVisibility() != View.GONE)
                    showProgressDialog(mActivity.getString(R.string.wv_loading));
                CheckURL(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Until network recovery clears it, this flag makes settings() return without
                // scanning.
                bNetworkErrorOccurred = true;
                if(!checkNetworkStatus()) {
                    // no network
                    showNetworkErrorDialog();
                } else {
                    // other load error
                    showErrorDialog();

                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info("shouldOverrideUrlLoading - "+url);

                // This literal is the desktop safety settings URL; while a scan runs, returning
                // true stops the WebView from navigating there.
                if(url.equals("https://twitter.com/settings/safety")) {
                    // no update of settings while scanning
                    if(isDoScan) {
                        Logger.info("shouldOverrideUrlLoading - false");
                        return true;
                    }
                }

                Logger.info("shouldOverrideUrlLoading - true");

                // return false to leave webview to handle
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
    }

    private void syncCookie() {
        // Removes every cookie in the shared cookie store, the Facebook ones too, which is why
        // they are written back below.
        CookieManager.getInstance().removeAllCookie();

        // clear the stored Twitter cookie
        AppPrefs.setTwitterCookie("");
        // restore the stored Facebook cookies
        String cookieStr = AppPrefs.getFacebookCookie();
        if(!cookieStr.isEmpty()) {
            // The stored string is "name=value" pairs separated by ";"; each is split at its first
            // "=", so "xs=ab=c" keeps the value "ab=c".
            String[] cookies = cookieStr.split(";");
            for(int i=0;i<cookies.length;i++) {
                int k = cookies[i].indexOf("=");
                String temp = cookies[i].substring(0,k) +"="+ cookies[i].substring(k+1);
                Logger.debug("cookie", cookies[i].substring(0,k));
                CookieManager.getInstance().setCookie("m.facebook.com", temp);
            }
        }

        // Flushes the removal and the restored cookies so the cookie store reflects them.
        CookieSyncManager.createInstance(mActivity).sync();
    }

    private boolean checkNetworkStatus() {
        // With no attached activity there is no system service to ask, so the network is treated
        // as down.
        if(mActivity == null) {
            return false;
        }

        ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network, as in airplane mode, counts as disconnected.
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        return isConnected;
    }

    public static final String CONNECTIVITY_ACTION = "com.pelsavio.network.action.connectivity";

    /**
     * Shared by both error dialogs, so only one of them is shown at a time; it is reset when the
     * user presses OK or when showing fails.
     */
    private boolean errorDialogVisible = false;
    private BroadcastReceiver mNetworkRecoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(CONNECTIVITY_ACTION.equals(action)) {
                // receive network recovery broadcast
                Logger.debug("receive recovery action: "+mScanState);
                // CONNECTIVITY_ACTION is this app's own action. Recovery clears the load error;
                // before a scan it reloads the login page, after one has started it retries
                // settings(), still subject to that method's other guards.
                bNetworkErrorOccurred = false;
                switch (mScanState) {
                    case INIT:
                        loginTW();
                        break;
                    case SCAN:
                    case PRIVACY:
                        settings(false);
                        break;
                    default:
                        break;
                }

            }
        }
    };

    private BroadcastReceiver mCancelScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("receive broadcast "+action);
            if (!TextUtils.isEmpty(action)) {
                // A cancel broadcast clears the stored login flag and account name, then removes
                // this fragment through the cache helper.
                if (action.equals(ACTION_CANCEL_SCAN)) {
                    clearLoginInfo();
                    destroySelf();
                }
            }
        }
    };

    public static final String ACTION_CANCEL_SCAN = "action_cancel_scan";
    private LocalBroadcastManager mLbm;
    private ProgressDialog mProgressDialog;

    private boolean activityExist() {
        //Check activity status
        if (!isRunning || mActivity == null || mActivity.isFinishing()) {
            return false;
        } else {
            return true;
        }
    }

    private void showNetworkErrorDialog() {
        if (!activityExist() || errorDialogVisible) {
            return;
        }

        errorDialogVisible = true;

        try {
            new Dialog2.AlertDialogBuilder(mActivity)
                    .setCancelable(false)
                    .setTitle(getString(R.string.no_network_title))
                    .setMessage(getString(R.string.no_network_content))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing OK returns to the login screen; because the dialog
                                    // cannot be cancelled, this button is the only way to close
                                    // it.
                                    FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 1, FragmentCacheHelper.TWITTER_LOGIN);
                                    dialog.dismiss();
                                    errorDialogVisible = false;
                                }
                            })
                    .show();
        } catch (Exception e) {
            errorDialogVisible = false;
            Logger.info(TAG, "show network dialog exception");
            e.printStackTrace();
        }
    }

    private void clearLoginInfo() {
        // Both the login flag and the stored account are reset, so the next sign-in reads the
        // account from the page again.
        SharedPreferenceControl.putBoolean("twitterloggedIn", false);
        SharedPreferenceControl.putString("twitterlogingAcc", "");
    }

    private void destroySelf() {
        // Goes through the fragment cache helper under the Twitter WebView key rather than the
        // fragment manager directly.
        FragmentCacheHelper.getInstance().removeFragment(getFragmentManager(), this, 1, FragmentCacheHelper.TWITTER_WEBVIEW);
    }

    private void dismissProgressDialog() {
        // Checked first so that an already-dismissed or never-built dialog is skipped; a dismiss
        // failure, for example after the window is gone, is ignored.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    private void showErrorDialog() {
        // Same guards as the network dialog: no live activity or another error dialog already
        // showing means nothing is shown.
        if (!activityExist() || errorDialogVisible) {
            return;
        }

        errorDialogVisible = true;

        try {
            new Dialog2.AlertDialogBuilder(mActivity)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.errorMsgDialogTitle))
                    .setMessage(getString(R.string.errorMsgDialogMsg))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Either error dialog ends the flow by going back to the Twitter login
                            // fragment.
                            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 1, FragmentCacheHelper.TWITTER_LOGIN);
                            dialog.dismiss();
                            errorDialogVisible = false;
                        }
                    })
                    .show();

        } catch (Exception e) {
            errorDialogVisible = false;
            Logger.info(TAG, "show error dialog exception");
            e.printStackTrace();
        }
    }

}
