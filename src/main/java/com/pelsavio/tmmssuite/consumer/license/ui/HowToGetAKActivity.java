/*
 * Shows the activation-code help page in a full-screen WebView, choosing a locale-specific HTML
 * asset when one exists. onCreate builds the WebView and hands it to loadHelpPage, and onKeyDown
 * uses the same view's history for the Back key.
 */
package com.pelsavio.tmmssuite.consumer.license.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.util.AssetChecker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class HowToGetAKActivity extends TrackedActivity {

    private static final String TAG = LogTagUtil.getTag(HowToGetAKActivity.class);
    /**
     * Set in onCreate and read by onKeyDown, so it is null until onCreate runs.
     */
    private WebView webView = null;

    private void loadHelpPage(WebView webView, String fileName) {

        if (webView == null) {
            return;
        }

        final String DEFAULT_HELP_FILE = "file:///android_asset/" + fileName + ".htm";
        String appLocale = getApplicationContext().getResources().getConfiguration().locale
                .toString();
        appLocale = LocaleUtil.formatLocale(appLocale, "_", LocaleUtil.CaseMode.LOWER_UPPER);
        // Any formatted locale string containing "en" skips the localized lookup and goes straight
        // to the default page.
        boolean loadLocalHelp = !appLocale.contains("en");

        if (loadLocalHelp) {
            // For a formatted locale of fr_FR this asks for
            // TMMS_How_to_get_activation_code_fr_FR.htm.
            String localeHelpFile = fileName + "_" + appLocale + ".htm";
            AssetChecker checker = new AssetChecker();

            // The asset is looked up inside the installed package file; if it is missing, control
            // falls through to the English page.
            if (checker.exists(getPackageCodePath(), localeHelpFile) == true) {
                webView.loadUrl("file:///android_asset/" + localeHelpFile);
                return;
            }
        }

        // default english help page
        webView.loadUrl(DEFAULT_HELP_FILE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Passing true also drops cached disk files, so the page is read fresh from the assets.
        webView.clearCache(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        // set action bar title
        getSupportActionBar().setTitle(R.string.get_activation_code);

        // load web page
        loadHelpPage(webView, "TMMS_How_to_get_activation_code");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back first walks the WebView's page history and consumes the key; with no history it
            // finishes the activity and still passes the key to the superclass.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
