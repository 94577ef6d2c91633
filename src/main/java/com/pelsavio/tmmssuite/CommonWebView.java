package com.pelsavio.tmmssuite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelsavio.tmmssuite.service.pmac.PmacSurvey;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;

/**
 * Screen showing one web page. Subclasses set url and userAgent and call loadPage; started with
 * createIntent it opens the given page itself, watched as a survey page (PmacSurvey).
 */
public class CommonWebView extends TrackedMenuActivity {
    public static final String EXTRA_URL = "url";

    protected WebView webView;
    protected String url;
    protected String userAgent;
    private LoadingHelper loadingHelper;

    public static Intent createIntent(Context context, String url) {
        return new Intent(context, CommonWebView.class).putExtra(EXTRA_URL, url);
    }

    public static String buildUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context) + " " + context.getPackageName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        webView = new WebView(this);
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar wait = new ProgressBar(this);
        frame.addView(wait, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(frame);
        loadingHelper = new LoadingHelper(wait);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                loadingHelper.stopWait();
            }
        });
        String extraUrl = getIntent().getStringExtra(EXTRA_URL);
        if (extraUrl != null) {
            PmacSurvey.setWebViewClient(this, webView, loadingHelper);
            url = extraUrl;
            userAgent = buildUserAgent(this);
            mMenuComOperation.setBrowserUrl(url, false);
            loadPage(url, userAgent);
        }
    }

    protected void loadPage(String url, String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
        webView.loadUrl(url);
    }
}
