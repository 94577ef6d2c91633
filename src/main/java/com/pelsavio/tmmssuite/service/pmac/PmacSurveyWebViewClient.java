/*
 * Watches the survey web page and detects when the survey is finished. After each page load it
 * injects script that redirects the page's window.print to this client's print method. It then
 * calls the page's doneSurvey function if one exists. When a printed message equals one of the
 * known completion strings, the stored survey is reset and the hosting activity is finished five
 * seconds later. It also dismisses the LoadingHelper wait indicator on progress, finish or error.
 */
package com.pelsavio.tmmssuite.service.pmac;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.tmmssuite.LoadingHelper;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.lang.ref.WeakReference;

public class PmacSurveyWebViewClient extends WebViewClient {
    public static final String JS_CALLBACK = "doneSurvey_callback";
    private static final String LOG_TAG = "PmacSurveyWebViewClient";
    private static final String WEB_DONE_FUNC = "doneSurvey";
    private static final String WEB_PRINT_FUNC = "print";
    /**
     * Completion messages, compared without regard to case against what the page prints.
     */
    private static final String[] WEB_DONE_MSG = {"doneWhyNotBuy", "doneWhyYouBuy", "doneInAppSurvey"};

    /**
     * Held weakly so the client does not keep a finished activity alive; it is null when no
     * activity was given.
     */
    private WeakReference<Activity> mActivity = null;
    private int mPageCount = 0;
    private LoadingHelper mWebViewUtil;

    public PmacSurveyWebViewClient(Activity activity, LoadingHelper webViewUtil) {
        if (activity != null) {
            mActivity = new WeakReference<>(activity);
        }
        mWebViewUtil = webViewUtil;
    }

    /**
     * On a matching message it resets the survey through the context stored by PmacSurvey.init. It
     * schedules the activity's finish on its decor view after the given delay. The reference is
     * then cleared, so later completion messages still reset the survey but finish nothing.
     */
    private void checkSurveyDone(String subject, int delay) {
        try {
            if (!TextUtils.isEmpty(subject)) {
                for (String msg : WEB_DONE_MSG) {
                    if (msg.equalsIgnoreCase(subject)) {
                        Logger.verbose(LOG_TAG, "Survey is done");
                        PmacSurvey.reset(PmacSurvey.getContext());
                        if (mActivity != null) {
                            final Activity activity = mActivity.get();
                            if (activity != null) {
                                activity.getWindow().getDecorView().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            activity.finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, delay);
                            }
                            mActivity.clear();
                            mActivity = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        Logger.debug(LOG_TAG, "onLoadResource, " + view.getProgress() + ", url: " + url);
        // Hides the loading indicator early once the page reports at least 70 percent progress.
        if (mWebViewUtil != null && view.getProgress() >= 70) {
            mWebViewUtil.stopWait();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.info(LOG_TAG, "onPageFinished, " + view.getProgress() + ", url: " + url);
        if (mWebViewUtil != null) {
            mWebViewUtil.stopWait();
        }
        // The first script replaces window.print with a function that forwards its argument to the
        // JS_CALLBACK object's print method. The second calls doneSurvey only if the page defines
        // it as a function.
        view.loadUrl(String.format("javascript: (function(){window.%s=function(e){%s.%s(e)}})()",
                        WEB_PRINT_FUNC, JS_CALLBACK, WEB_PRINT_FUNC));
        view.loadUrl(String.format("javascript: (function(){if(typeof(%s)=='function'){%s()}})()",
                        WEB_DONE_FUNC, WEB_DONE_FUNC));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Counts every page start, including redirects and in-page navigations that start a new
        // page, for getPageCount.
        mPageCount++;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error(LOG_TAG, "onPageFinished, failingUrl: " + failingUrl);
        if (mWebViewUtil != null) {
            mWebViewUtil.stopWait();
        }
    }

    /**
     * Exposed to page script; WebView calls such methods on a background thread rather than the UI
     * thread, and the finish is posted to the view.
     */
    @JavascriptInterface
    public void print(String msg) {
        Logger.verbose(LOG_TAG, "web print: " + msg);
        checkSurveyDone(msg, 5000);
    }

}
