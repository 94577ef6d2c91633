/*
 * Drives a Facebook mobile login inside an embedded WebView, then hands off to the privacy result
 * screen once a signed-in page and the user's account are known. When mShouldLoad is set, onResume
 * registers the network-recovery receiver, configures the WebView with a JavaScript bridge and
 * page hooks, and loads the login page. The page hooks route by URL: onPageStarted spots signed-in
 * pages, and onPageFinished steps through the email and phone settings pages to collect the
 * account before settings(true) adds the result fragment. The flags mScanState, mShouldLoad,
 * mCancel and bNetworkErrorOccurred are shared by the page hooks, the receivers and the dialogs,
 * and decide whether a later load, recovery or hand-off still happens. A local cancel broadcast,
 * the back key or an error dialog leave the flow, and onDestroyView undoes the registrations.
 */
package com.pelsavio.socialprivacyscanner.facebook.ui;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.socialprivacyscanner.NoNetworkActivity;
import com.pelsavio.socialprivacyscanner.PrivacyResultFragment;
import com.pelsavio.socialprivacyscanner.base.BaseFragment;
import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.base.WebViewControl;
import com.pelsavio.socialprivacyscanner.facebook.business.FBWebViewManager;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

public class FacebookWebViewFragment extends BaseFragment {
    private static final String TAG = "FacebookWebViewFragment";
    /**
     * Custom action listened for by mNetworkRecoveryReceiver; it is registered through the
     * activity, not the local broadcast manager.
     */
    public static final String CONNECTIVITY_ACTION = "com.pelsavio.network.action.connectivity";
    private static final String FB_URL_LOG_IN_HTTPS = "https://m.facebook.com/";
    /**
     * Despite the name, this is the login page that loginFB() loads; CheckURL excludes it so it is
     * never taken for a signed-in page.
     */
    private static final String FB_M_URL_LOGGED_IN_HTTPS = "https://m.facebook.com/login.php";
    private static final String FB_M_URL_LOGIN_HTTPS = "https://m.facebook.com/?refsrc";
    private static final String FB_M_URL_LOGIN_HTTP = "http://m.facebook.com/?refsrc";
    private static final String FB_M_URL_LOGGED_IN_HTTP = "http://m.facebook.com/?_rdr";
    private static final String FB_M_URL_HOMEPAGE_HTTPS = "https://m.facebook.com/home.php";
    private static final String FB_M_URL_HOMEPAGE2 = "http://m.facebook.com/home.php?refsrc";
    private static final String FB_M_URL_HOMEPAGE3 = "http://m.facebook.com/home.php";
    private static final String FB_M_URL_HR = "http://h.facebook.com/hr/";
    private static final String FB_M_URL_DOWNLOAD = "http://m.facebook.com/download.php";
    private static final String FB_M_URL_ACCOUNT = "https://m.facebook.com/settings/email/";
    private static final String FB_M_URL_SAVE_DEVICE = "https://m.facebook.com/login/save-device/";
    private static final String FB_M_URL_PHONE_ACCOUNT = "https://m.facebook.com/settings/sms/";
    private static final String FB_URL_HOMEPAGE_DEFAULT = "http://www.facebook.com/";
    private static final String FB_URL_HOMEPAGE_WELCOME = "http://www.facebook.com/?sk=welcome";
    private static final String FB_URL_HOMEPAGE_WELCOME_HTTPS = "https://www.facebook.com/?sk=welcome";
    public static final String ACTION_CANCEL_SCAN = "action_cancel_scan";

    private Activity mActivity;

    /**
     * Set in onCreateView and cleared in onDestroyView, so activityExist() refuses dialogs once
     * the view is gone.
     */
    private boolean isRunning = false;
    /**
     * Obtained in onResume from WebViewControl and touched only by the progress dialog's back-key
     * handler; every page load goes through browser instead.
     */
    public WebView mWebView;
    public WebView browser = null;
    /**
     * Tells the recovery receiver whether to restart login (INIT) or only re-run settings (set to
     * PRIVACY by settings()).
     */
    ScanState mScanState = ScanState.INIT;
    /**
     * onResume sets up and loads the login page only while this is true; it is cleared once the
     * login page, the root page or settings() has been reached, so resuming later does not restart
     * login.
     */
    private boolean mShouldLoad = true;
    /**
     * Keeps repeated load errors from stacking several error dialogs; reset when a dialog is
     * confirmed or fails to show.
     */
    private boolean errorDialogVisible = false;
    /**
     * Set when the user backs out of the loading dialog, after which settings() ignores every
     * later hand-off.
     */
    private boolean mCancel = false;
    /**
     * Set by onReceivedError and cleared only by the recovery receiver.
     */
    private boolean bNetworkErrorOccurred = false;
    private ProgressDialog mProgressDialog;
    private LocalBroadcastManager mLbm;

    AsyncTask<Void, Void, Void> mAUTask;
    Handler mHandler = new Handler();

    public static FacebookWebViewFragment newInstance() {
        return new FacebookWebViewFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // isRunning and mActivity must be set before initData(), which needs the activity to
        // register the cancel receiver and check the network.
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

    /**
     * False once the view is destroyed, before the fragment is attached, or while the activity is
     * finishing; the error dialogs use it to avoid showing on a dead window.
     */
    private boolean activityExist() {
        if (!isRunning || mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        Logger.info("MainActivity onDestroy");
        isRunning = false;
        // Clears callbacks and messages still queued on the handler so none of them runs after the
        // view is gone.
        mHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();

        if (mAUTask != null)
            mAUTask.cancel(true);

        // Tells other screens listening for the MAIN action, with message "dismiss", that this
        // login view is closing.
        Intent facebookIntent = new Intent("android.intent.action.MAIN").putExtra("message", "dismiss");
        if (mActivity != null) {
            mActivity.sendBroadcast(facebookIntent);
            // Failures are swallowed because the network receiver is registered only when onResume
            // got as far as loading, and unregistering an unregistered receiver throws.
            try {
                mActivity.unregisterReceiver(mNetworkRecoveryReceiver);
            } catch (Exception e) {
            }
            try {
                mLbm.unregisterReceiver(mCancelScanReceiver);
            } catch (Exception e) {
            }
        }

        try {
            if (browser != null) {
                // Turning JavaScript off stops pages still loading in the WebView from calling
                // back into the fpsa_js bridge after teardown.
                browser.getSettings().setJavaScriptEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    private void initView(View view) {
        browser = (WebView) view.findViewById(R.id.webview);
    }

    /**
     * The cancel receiver is registered on every view creation, independently of onResume; a
     * missing network only opens NoNetworkActivity and does not stop the fragment.
     */
    private void initData() {
        IntentFilter iCancelFilter = new IntentFilter();
        iCancelFilter.addAction(ACTION_CANCEL_SCAN);
        if (mActivity != null) {
            mLbm = LocalBroadcastManager.getInstance(mActivity);
            mLbm.registerReceiver(mCancelScanReceiver, iCancelFilter);
        }
        if (!checkNetworkStatus()) {
            if (mActivity != null) {
                Logger.debug("no network on MainActivity");
                startActivity(new Intent(mActivity, NoNetworkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

    }

    /**
     * Returns false when there is no activity or no connected active network, so callers treat a
     * detached fragment as offline.
     */
    private boolean checkNetworkStatus() {
        if (mActivity == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.isConnected());
    }

    /**
     * Only INIT and PRIVACY are assigned here; the recovery receiver handles SCAN the same way as
     * PRIVACY.
     */
    enum ScanState {
        INIT,
        PRIVACY,
        SCAN
    }

    /**
     * Registered in onResume just before login starts, so a recovery can only arrive after the
     * first load has begun.
     */
    private BroadcastReceiver mNetworkRecoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CONNECTIVITY_ACTION.equals(action)) {
                Logger.info("receive recovery action: " + mScanState);
                // Recovery clears the load error. INIT means the login never handed off, so the
                // login restarts. Later states only re-run settings without adding a second result
                // fragment.
                bNetworkErrorOccurred = false;
                switch (mScanState) {
                    case INIT:
                        loginFB();
                        break;
                    case PRIVACY:
                    case SCAN:
                        settings(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * On ACTION_CANCEL_SCAN, the stored login flag and account are wiped first and then the
     * fragment removes itself through FragmentCacheHelper.
     */
    private BroadcastReceiver mCancelScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("receive broadcast " + action);
            if (TextUtils.isEmpty(action))
                return;
            if (action.equals(ACTION_CANCEL_SCAN)) {
                clearLoginInfo();
                destroySelf();
            }
        }
    };

    /**
     * Must run before loginFB(), because the client installed here holds the whole URL routing,
     * and jsLib is captured once for every later loadJsLib() call.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupLoginWV() {
        final String jsLib = FBWebViewManager.GetJsLib();
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setLoadWithOverviewMode(false);
        browser.getSettings().setJavaScriptEnabled(true);
        ViewUtil.configure(browser);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted and synced before loading so the Facebook session cookie can later
        // be read in onPageFinished.
        CookieSyncManager.createInstance(mActivity);
        CookieSyncManager.getInstance().sync();

        // Bridge object that page scripts call as window.fpsa_js; its methods run on a WebView
        // background thread rather than the UI thread.
        class JsObject {
            @JavascriptInterface
            public void notifyLoggedIn() {
                Logger.info("notifyLoggedIn");
            }

            @JavascriptInterface
            public void notifyLoginAccount(String acc) {
                Logger.info("notifyLoginAccount: " + acc);
                if (!TextUtils.isEmpty(acc))
                    SharedPreferenceControl.putString("logingAcc", acc);
            }

            @JavascriptInterface
            public void printLog(String str) {
                logChunked("printLog: ", str);
            }

            /**
             * Logs the message in pieces of at most 1024 characters.
             */
            private void logChunked(String tag, String msg) {
                if (tag == null || tag.length() == 0 ||
                        msg == null || msg.length() == 0) {
                    return;
                }

                final int CHUNK_SIZE = 1024;

                // For a 2500-character message the loop logs 1024 and 1024 characters, leaving
                // 452, which the final call logs; messages of 1024 or fewer go straight to that
                // call.
                if (msg.length() > CHUNK_SIZE) {
                    String chunk;
                    while (msg.length() > CHUNK_SIZE) {
                        chunk = msg.substring(0, CHUNK_SIZE);
                        msg = msg.substring(CHUNK_SIZE);
                        Logger.log(tag, chunk);
                    }
                }

                Logger.log(tag, msg);
            }
        }

        browser.addJavascriptInterface(new JsObject(), "fpsa_js");
        browser.requestFocus(View.FOCUS_DOWN);
        // Taps on down or up pull focus into the WebView so page input fields can get the
        // keyboard; returning false lets the WebView still handle the touch.
        browser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }

                return false;
            }
        });
        browser.setWebViewClient(new WebViewClient() {

            // Only the bare root URL runs the code after the if block; every other URL is checked
            // against the account, login and save-device pages and then returns.
            @Override
            public void onPageFinished(WebView view, String url) {

                Logger.debug("OnPageFinished - " + url);
                dismissProgressDialog();

                if (!url.equals(FB_URL_LOG_IN_HTTPS)) {

                    // loadJsLib runs before the call so that GetPhoneAccount() is defined on this
                    // page. The hand-off to settings(true) follows directly, whether or not an
                    // account was found.
                    if (url.contains(FB_M_URL_PHONE_ACCOUNT)) {
                        Logger.debug("phone account page loaded");
                        loadJsLib();
                        browser.loadUrl("javascript:GetPhoneAccount()");
                        settings(true);
                        browser.setVisibility(View.GONE);

                    } else if (url.contains(FB_M_URL_ACCOUNT)) {
                        // After the email account script runs, the root page is loaded so the
                        // branch below saves the cookie and decides whether the phone page is
                        // still needed.
                        Logger.debug("account page loaded");
                        loadJsLib();
                        browser.loadUrl("javascript:GetAccount()");
                        browser.loadUrl(FB_URL_LOG_IN_HTTPS);
                    } else if (url.equals(FB_M_URL_LOGGED_IN_HTTPS)) {
                        // Reaching the login page clears mShouldLoad, so a later onResume does not
                        // reload it over what the user is typing.
                        mShouldLoad = false;
                    } else if (url.startsWith(FB_M_URL_SAVE_DEVICE)) {
                        // After the save-device prompt, the flow jumps to the email settings page
                        // to read the account.
                        browser.loadUrl(FB_M_URL_ACCOUNT);
                    }
                    return;
                }
                // Root page finished: the library is injected, the session cookie saved, and the
                // account check done through BackToFPSAPhoneAccount.
                Logger.debug("check if already signed in");
                loadJsLib();

                // Stores the cookie string the CookieManager holds for the root URL; syncCookie
                // later clears it again with an empty string.
                AppPrefs.setFacebookCookie(CookieManager.getInstance().getCookie(FB_URL_LOG_IN_HTTPS));
                BackToFPSAPhoneAccount();
                mShouldLoad = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Until network recovery clears it, settings() does nothing after a load error.
                // The dialog shown depends on whether the device has a network at all.
                bNetworkErrorOccurred = true;
                if (!checkNetworkStatus())
                    showNetworkErrorDialog();
                else
                    showErrorDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("shouldOverrideUrlLoading - " + url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug("onPageStarted - " + url);

                // Once the hand-off has hidden the browser, loads such as about:blank run without
                // showing the loading dialog.
                if (browser.getVisibility() != View.GONE)
                    showProgressDialog(mActivity.getString(R.string.wv_loading));

                CheckURL(url);
            }

            // Runs on each page start. Friend-add and home.php?refsrc or home.php?_dmr URLs always
            // count as signed in; otherwise any homepage, download or hr URL counts, unless it is
            // exactly one of the two login URLs.
            private void CheckURL(String url) {
                Logger.debug("CheckURL= " + url);
                if (url.indexOf("add_friend.php") != -1
                        || url.indexOf("home.php?refsrc") != -1
                        || url.indexOf("home.php?_dmr") != -1
                ) {
                    BackToFPSA();
                } else if (!url.equals(FB_M_URL_LOGGED_IN_HTTP)
                        && !url.equals(FB_M_URL_LOGGED_IN_HTTPS)
                        && (url.startsWith(FB_M_URL_HOMEPAGE2)
                        || url.startsWith(FB_M_URL_DOWNLOAD)
                        || url.startsWith(FB_M_URL_HOMEPAGE3)
                        || url.equals(FB_URL_HOMEPAGE_DEFAULT)
                        || url.equals(FB_URL_HOMEPAGE_WELCOME_HTTPS)
                        || url.equals(FB_URL_HOMEPAGE_WELCOME)
                        || url.startsWith(FB_M_URL_HOMEPAGE_HTTPS)
                        || url.startsWith(FB_M_URL_HR))
                        ) {
                    Logger.info("manual login sucess");
                    BackToFPSA();
                }

            }

            // Without a stored account the email settings page is loaded to read it; with one, the
            // result screen is shown and the browser hidden.
            private void BackToFPSA() {
                if (TextUtils.isEmpty(SharedPreferenceControl.getString("logingAcc", null))) {
                    browser.loadUrl(FB_M_URL_ACCOUNT);
                } else {
                    settings(true);
                    browser.setVisibility(View.GONE);
                }
            }

            // Same decision as BackToFPSA, but it falls back to the SMS settings page, so a login
            // reached through the email page then also tries the phone page.
            private void BackToFPSAPhoneAccount() {
                if (TextUtils.isEmpty(SharedPreferenceControl.getString("logingAcc", null))) {
                    browser.loadUrl(FB_M_URL_PHONE_ACCOUNT);
                } else {
                    settings(true);
                    browser.setVisibility(View.GONE);
                }
            }

            // evaluateJavascript exists from KitKat on; on older releases the library string goes
            // through loadUrl instead, and its result is not logged.
            private void loadJsLib() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    browser.evaluateJavascript(jsLib, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Logger.info("onReceiveValue value=" + s);
                        }
                    });
                else
                    browser.loadUrl(jsLib);
            }
        });

    }

    /**
     * Makes the browser visible again, since the hand-off hides it; the recovery receiver uses
     * this to restart a login that had not yet handed off.
     */
    private void loginFB() {
        Logger.info("flow - go login");
        browser.loadUrl(FB_M_URL_LOGGED_IN_HTTPS);
        browser.setVisibility(View.VISIBLE);
    }

    /**
     * showResult true adds the result fragment; false, used on network recovery, only resets the
     * page, so no duplicate result fragment is added.
     */
    private void settings(boolean showResult) {
        Logger.info("flow - setting page");
        if (mCancel) {
            Logger.debug("already cancelled");
            return;
        }

        if (bNetworkErrorOccurred)
            return;

        if (mActivity == null)
            return;

        // Recorded before the fragment is added, so a later recovery takes the settings path
        // instead of restarting login.
        mScanState = ScanState.PRIVACY;
        if (showResult)
            FragmentCacheHelper.getInstance().addFragment(getFragmentManager(), PrivacyResultFragment.newInstance(0, "", false), 0, FragmentCacheHelper.FACEBOOK_RESULT);

        // Blanking the page stops the Facebook page from staying loaded or running scripts behind
        // the result screen.
        browser.loadUrl("about:blank");
        mShouldLoad = false;
    }

    // the back key on the loading dialog cancels the login
    private void showProgressDialog(String info) {
        try {
            // Created once and reused, so the message passed on later calls is ignored and the
            // first text stays.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity) {
                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        // Back cancels the login: the WebView is stopped and cleared, cookies are
                        // reset, the saved login is wiped and the login fragment is shown again.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Logger.debug("mProgressDialog onKeyDown KEYCODE_BACK");
                            if (mWebView != null) {
                                mWebView.stopLoading();
                                mWebView.clearFormData();
                                mWebView.clearHistory();
                                mWebView.clearCache(true);
                            }

                            syncCookie();

                            dismiss();
                            clearLoginInfo();
                            // Set after clearLoginInfo so that any page finishing later cannot
                            // call settings() and add a result fragment.
                            mCancel = true;
                            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 0, FragmentCacheHelper.FACEBOOK_LOGIN);
                        }
                        return super.onKeyDown(keyCode, event);
                    }
                };
                mProgressDialog.setTitle("");
                mProgressDialog.setMessage(info);
                mProgressDialog.setIndeterminate(true);
                // Not cancelable, so back does not dismiss it on its own and reaches the onKeyDown
                // override above.
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Called on every page finish and on teardown; failures while dismissing are ignored.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Shown when a load fails and the device has no network; confirming returns to the login
     * fragment.
     */
    private void showNetworkErrorDialog() {
        if (!activityExist()) {
            return;
        }

        if (errorDialogVisible) {
            return;
        }
        // The flag is set before show() and reset if showing throws, so a failed attempt does not
        // block later dialogs.
        errorDialogVisible = true;

        // show dialog
        try {
            new Dialog2.AlertDialogBuilder(mActivity)
                    .setCancelable(false)
                    .setTitle(getString(R.string.no_network_title))
                    .setMessage(getString(R.string.no_network_content))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 0, FragmentCacheHelper.FACEBOOK_LOGIN);
                            dialog.dismiss();
                            errorDialogVisible = false;
                        }
                    })
                    .show();
        } catch (Exception e) {
            errorDialogVisible = false;
            Logger.debug(TAG, "show network dialog error");
            e.printStackTrace();
        }

    }

    /**
     * Shown when a load fails while a network exists; like the network dialog, confirming returns
     * to the login fragment.
     */
    private void showErrorDialog() {
        if (!activityExist()) {
            return;
        }

        if (errorDialogVisible) {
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
                            dialog.dismiss();
                            errorDialogVisible = false;
                            FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 0, FragmentCacheHelper.FACEBOOK_LOGIN);
                        }
                    })
                    .show();
        } catch (Exception e) {
            errorDialogVisible = false;
            Logger.debug(TAG, "show error dialog exception");
            e.printStackTrace();
        }

    }

    /**
     * The empty account string makes the isEmpty checks in BackToFPSA and BackToFPSAPhoneAccount
     * treat the account as missing next time.
     */
    private void clearLoginInfo() {
        SharedPreferenceControl.putBoolean("loggedIn", false);
        SharedPreferenceControl.putString("logingAcc", "");
    }

    /**
     * Every cookie is removed and the stored Facebook cookie emptied; then the saved Twitter
     * cookies are written back so that session outlives the reset.
     */
    private void syncCookie() {
        if (mActivity != null && !mActivity.isFinishing()) {
            CookieManager.getInstance().removeAllCookie();
            AppPrefs.setFacebookCookie("");
            String cookie = AppPrefs.getTwitterCookie();
            if (!cookie.isEmpty()) {
                // For "a=b; c=d" the parts are "a=b" and " c=d"; each is rebuilt as the same
                // name=value pair, leading space included, and set for twitter.com.
                String[] cookieList = cookie.split(";");
                for (int i = 0; i < cookieList.length; i++) {
                    int index = cookieList[i].indexOf("=");
                    String camelCookie = cookieList[i].substring(0, index) + "=" + cookieList[i].substring(index + 1);
                    // only the cookie name is logged, never its value
                    Logger.info("cookie" , cookieList[i].substring(0, index));
                    CookieManager.getInstance().setCookie("twitter.com" ,camelCookie);

                }
            }
            // Sync pushes the removal and the restored Twitter cookies to storage; it is skipped
            // entirely when the activity is gone or finishing.
            CookieSyncManager.createInstance(mActivity).sync();
        }
    }

    @Override
    public boolean onBackPressed() {
        syncCookie();
        FragmentCacheHelper.getInstance().backToLogin(getFragmentManager(), 0, FragmentCacheHelper.FACEBOOK_LOGIN);
        return true;
    }

    /**
     * Removes this fragment through the cache helper under the Facebook webview key rather than
     * popping the back stack.
     */
    private void destroySelf() {
        FragmentCacheHelper.getInstance().removeFragment(getFragmentManager(), this, 0, FragmentCacheHelper.FACEBOOK_WEBVIEW);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a network it only opens NoNetworkActivity and returns, leaving mShouldLoad set
        // so the next resume tries again.
        if (mShouldLoad && mActivity != null) {

            if (!checkNetworkStatus()) {
                Logger.info("Resume - no network");
                startActivity(new Intent(mActivity, NoNetworkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            }

            mActivity.registerReceiver(mNetworkRecoveryReceiver, new IntentFilter(CONNECTIVITY_ACTION));
            setupLoginWV();
            // Fetched after setupLoginWV but never set up itself; only the loading dialog's back
            // key uses it.
            mWebView = WebViewControl.getFbWebView(mActivity);
            loginFB();
        }
    }
}
