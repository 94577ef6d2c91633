/*
 * Loads a store web page inside a WebView and decides where each link it opens goes: an external
 * browser, Google Play or its web page, or the in-page APK and webclip handlers. onCreate starts a
 * 60 s CountDownTimer, shows a wait dialog, then loads the URL from buildStoreUrl. When the page
 * finishes, the timer is cancelled and the wait dialog hidden. A load error or the timer running
 * out shows network-error dialog 1000, and its OK or cancel finishes the activity. For APK and
 * webclip links, injected JavaScript asks the page to report attribute values back through the
 * HTMLOUT bridge into JsBridge. progressdilg and timeoutTimer are shared across these callbacks
 * and cleaned up in onDestroy.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.ReferralParams;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

public class AppStoreWebView extends TrackedActivity {

    private static final String TAG = LogTagUtil.makeTag(AppStoreWebView.class);
    /**
     * Time the page has to finish loading before the error dialog appears.
     */
    private final int timeoutMs = 60000;
    CountDownTimer timeoutTimer = null;
    JsBridge jsBridge = new JsBridge();
    ProgressDialog progressdilg = null;
    private String baseUrl = null;

    private class JsBridge {
        /**
         * Set by shouldOverrideUrlLoading just before it injects the script that calls nativeapp
         * or webclip, so each callback can tell whether a link was recorded.
         */
        private String link = null;

        @JavascriptInterface
        public void nativeapp(String name) {
            Logger.debug(TAG, "native app's package name: " + name);
            if (link == null) {
                Logger.error(TAG, "native app link is null!");
                return;
            }
        }

        @JavascriptInterface
        public void webclip(String name, String icon) {
            Logger.debug(TAG, "webclip's name: " + name + " icon's url: " + icon);
            if (link == null) {
                Logger.error(TAG, "webclip link is null!");
                return;
            }
            // Relative icon paths are rebuilt against baseUrl. For "../img/a.png" the first two
            // characters are dropped, giving baseUrl followed by "/officescan/img/a.png".
            if (icon.startsWith("..")) {
                icon = baseUrl + "/officescan" + icon.substring(2);
            }
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Called on every progress step, but showProgress returns early while its dialog is
            // showing. Only the step at 100 has a lasting effect, by hiding the dialog.
            showProgress();
            if (newProgress == 100) {
                hideProgress();
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
        }

    }

    private void showErrorDialog() {
        // Hides the wait dialog first so it does not sit over the error. showDialog(1000) reaches
        // onCreateDialog, and any exception it throws is swallowed.
        hideProgress();
        try {
            showDialog(1000);
        } catch (Exception e) {
        }
    }

    private void startTimeout() {
        // The one-second tick does nothing. Only onFinish after 60000 ms acts, and it runs unless
        // cancelTimeout comes first.
        timeoutTimer = new CountDownTimer(timeoutMs, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                showErrorDialog();
            }
        }.start();
    }

    private void cancelTimeout() {
        // timeoutTimer is null until startTimeout runs, and that case lands in the empty catch.
        try {
            timeoutTimer.cancel();
        } catch (Exception e) {

        }
    }

    private void showProgress() {
        // Prevents stacking a second wait dialog when progress events arrive repeatedly.
        if (progressdilg != null && progressdilg.isShowing()) {
            return;
        }
        progressdilg = new ProgressDialog(this);
        progressdilg.setMessage(getResources().getString(R.string.wait));
        progressdilg.setIndeterminate(true);
        // Cancelling the wait dialog, for example with the back key, finishes the whole activity
        // rather than only hiding the dialog.
        progressdilg.setCancelable(true);
        progressdilg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        try {
            progressdilg.show();
        } catch (Exception e) {
        }
    }

    private void hideProgress() {
        if (progressdilg == null) {
            return;
        }
        // The reference is cleared only after dismissing a showing dialog. A dialog that is no
        // longer showing keeps its reference, and the next showProgress replaces it because
        // isShowing is false.
        if (progressdilg.isShowing()) {
            try {
                progressdilg.dismiss();
                progressdilg = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the entry URL by appending each query value exactly as returned, with no encoding,
     * and always ends with an empty SP. The result has the form
     * ...NonPayment?Target=…&PID=…&FunID=…&VID=…&Locale=…&SP=.
     */
    public String buildStoreUrl() {
        String locale = LocaleUtil.toServerLocale(
                getApplicationContext().getResources()
                        .getConfiguration().locale.toString());
        Logger.debug(TAG, "locale = " + locale);
        String url = "https://gr.example/GREntry/NonPayment?";
        url += "Target=" + getApplicationContext().getString(R.string.Target);
        url += "&PID=" + NetworkJobManager.getInstance(getApplicationContext()).pid();
        url += "&FunID=" + getApplicationContext().getString(R.string.FunID);
        url += "&VID=" + ReferralParams.getReferralCampaign(getApplicationContext());
        url += "&Locale=" + locale;
        url += "&SP=";
        Logger.debug(TAG, "url = " + url);
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstorewebview);
        getSupportActionBar().setTitle(getString(R.string.summary_version));

        final WebView webView = (WebView) findViewById(R.id.store_webviw);
        WebChromeClient webChromeClient = new WebChromeClientImpl();
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before any page loads, so scripts can reach the bridge as window.HTMLOUT.
        // Only its @JavascriptInterface methods are callable from the page.
        webView.addJavascriptInterface(jsBridge, "HTMLOUT");

        ViewUtil.configureWebView(webView);
        WebSettings setting = webView.getSettings();
        // Set after configureWebView, so these two values hold even if that helper set them
        // differently.
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(false);

        // Set up WebView to show the product website. In order to keep events occurring on
        // the product website on current WebView, we set a WebViewClient.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                // Cancelling here keeps a page that already finished from later showing the
                // timeout error.
                cancelTimeout();
            }

            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Logger.debug(TAG, "onReceivedError:" + errorCode + " ,description:"
                        + description);
                // The timer is stopped before the error dialog, so the timeout cannot request the
                // same dialog a second time.
                cancelTimeout();
                showErrorDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug(TAG, "The url in app store is " + url);
                if (url.endsWith("Open=Browser")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Logger.error(TAG, "no activity for viewing browser intent");
                    }
                    return true;
                } else if (url.startsWith("market://")) { // for URLs of Google Play.
                    if (GoogleAppUtil.isMarketAvailable(getApplicationContext())) {
                        // Google Play is available,load it with an intent.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException anfe) {
                            Logger.error(TAG, "no activity for viewing market intent");
                            Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.in_app_billing_noservice_msg),
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // There's no Google Play on this device,open its webpage instead.
                        Logger.debug(TAG, "google play not exist, open website");
                        url = url.replace("market://", "https://play.google.com/store/apps/");
                        Logger.debug(TAG, "url: " + url);
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Logger.error(TAG, "no activity for viewing store page intent");
                        }
                    }
                    return true;
                }
                if (url.endsWith(".apk")) { // for APK files.
                    // Records the URL, then asks the page to pass the packagename attribute of its
                    // element with id nativeapp to HTMLOUT.nativeapp. The true returned below
                    // stops the WebView from loading the file itself.
                    jsBridge.setLink(url);
                    webView.loadUrl("javascript:window.HTMLOUT.nativeapp("
                            + "document.getElementById('nativeapp')"
                            + ".getAttribute('packagename'));");
                } else {
                    final String clip = "webclip://";
                    if (url.startsWith(clip)) {
                        jsBridge.setLink(url.substring(clip.length()));
                        webView.loadUrl("javascript:window.HTMLOUT.webclip("
                                + "document.getElementById('webclip').getAttribute('name'), "
                                + "document.getElementById('webclip').getAttribute('icon'));");
                    } else {
                        // Any other URL gets the default WebViewClient decision.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return true;
            }
        });
        // The timer starts and the wait dialog shows before the load begins, so the 60 s window
        // covers the whole load.
        startTimeout();
        showProgress();
        webView.loadUrl(buildStoreUrl());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // This id matches the one showErrorDialog passes. Both OK and cancel finish the
            // activity, so a network error always leaves the store page. Any other id returns
            // null.
            case 1000:
                return new Dialog2.AlertDialogBuilder(this)
                        .setTitle(R.string.network_error)
                        .setMessage(getResources().getString(R.string.create_account_server_unreachable))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
            default:
                return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onFinish cannot try to show a dialog for a destroyed activity,
        // then drops the wait dialog.
        cancelTimeout();
        hideProgress();
    }

}
