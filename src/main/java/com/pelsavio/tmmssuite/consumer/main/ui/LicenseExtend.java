/*
 * Shows a license renewal web page in a WebView, with a wait dialog, a 60-second load timeout, and
 * a JavaScript bridge that sends the page's choice to native screens. onCreate resolves the locale
 * and builds createAccountUrl from the account, locale and stored auth key. It loads that URL, or
 * homeUrl when TmmsSuiteComMainEntry.shouldRestart is set, then shows progress and starts the
 * timer. When the page finishes, progress is dismissed and the timer cancelled. A load error or
 * the timer running out shows network-error dialog 1000, and both its OK and cancel close the
 * activity. JavaScript alert, confirm and prompt calls are shown as app dialogs.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.RegistrationUrl;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

public class LicenseExtend extends BaseActivity {

    /**
     * In milliseconds: 60 * 1000 = 60000, one minute before onTimeout fires.
     */
    private final int timeout = 60 * 1000;
    ProgressDialog progressDialog = null;
    CountDownTimer timeoutTimer = null;
    private static final String tag = LogTagUtil.makeTag(LicenseExtend.class);

    /**
     * Static, so it is shared by all instances; loadAccountUrl overwrites it before each load in
     * onCreate.
     */
    public static String createAccountUrl = null;

    public static String homeUrl = "https://www.vendor.example";

    private void loadAccountUrl(String account, String locale) {
        String authorizedKey = PreferenceHelper.getInstance(getApplicationContext()).authKey();
        createAccountUrl = RegistrationUrl.buildRegistrationUrl(getApplicationContext(), account, locale, authorizedKey);

    }

    /**
     * alert, confirm and prompt return true, so the WebView leaves their result to this class.
     * Each dialog is not cancelable, so the page's JsResult is settled only by a button press.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                Message resultMsg) {
            Logger.debug(tag, "onCreateWindow");
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);

        }

        @Override
        public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
            Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(view.getContext());
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.setCancelable(false);
            Dialog2 dialog = builder.create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message,
                JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(view.getContext());
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            builder.setCancelable(false);
            Dialog2 dialog = builder.create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, final JsPromptResult result) {
            Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(view.getContext());
            builder.setMessage(message);
            // The prompt field starts with the page's default value, and OK hands the typed text
            // back to the page.
            final EditText input = new EditText(view.getContext());
            input.setSingleLine();
            input.setText(defaultValue);
            builder.setView(input);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm(input.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            builder.setCancelable(false);
            Dialog2 dialog = builder.create();
            dialog.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Called on every progress update, but showProgress returns early while a dialog is
            // showing, so only one appears. At 100 it is dismissed, and a later update below 100
            // would open a new one.
            showProgress();
            if (newProgress == 100) {
                dismissProgress();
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

    private void showProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        // Cancelling the wait dialog, for example with Back, closes the whole activity.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }

        });
        // Any exception from show() is swallowed, so a failed show leaves progressDialog set but
        // not showing.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }

    }

    private void dismissProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        try {
            progressDialog.dismiss();
            // Reset only after a successful dismiss, so the next showProgress builds a fresh
            // dialog.
            progressDialog = null;
        } catch (Exception e) {
        }
    }

    private void startTimeout() {
        // Ticks every 1000 ms but ignores them; only onFinish, after the full 60000 ms, has an
        // effect.
        timeoutTimer = new CountDownTimer(timeout, 1000) {
            @Override
            public void onFinish() {
                onTimeout();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    private void cancelTimeout() {
        try {
            // Any exception here, such as when no timer has been started yet, is caught and
            // logged.
            timeoutTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTimeout() {
        dismissProgress();
        try {
            // Shows the network-error dialog built by onCreateDialog for id 1000.
            showDialog(1000);
        } catch (Exception e) {
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.create_account);

        ViewUtil.initActivity(this);

        final String locale = LocaleUtil.resolveLocale(getResources().getConfiguration().locale.toString());
        final String account = PreferenceHelper.getInstance(this).account();

        // With no resolved locale, no URL can be built, so the activity closes before the WebView
        // is set up.
        if (locale == null || locale.length() < 1) {
            Logger.debug(tag, "serverLocale is null, finish");
            finish();
            return;
        }

        final WebView mWebview = (WebView) this.findViewById(R.id.browser);
        mWebview.setWebChromeClient(new ChromeClient());

        WebSettings settings = mWebview.getSettings();

        settings.setJavaScriptEnabled(true);
        // Page script reaches the bridge's @JavascriptInterface methods under the name
        // "TMMSCallbackObj".
        mWebview.addJavascriptInterface(new JsCallbackBridge(), "TMMSCallbackObj");

        ViewUtil.initWebView(mWebview);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgress();
                cancelTimeout();
            }

            // A load error gets the same handling as a timeout: the timer is stopped and the
            // network-error dialog replaces the wait dialog.
            @Override
            public void onReceivedError(WebView view, int errorCode, String desc,
                    String url) {
                Logger.debug(tag, "onReceivedError:" + errorCode + " ,description:" + desc);
                cancelTimeout();
                onTimeout();
            }

        });

        // Must run before loadUrl because it fills createAccountUrl, which loadUrl reads on the
        // next line.
        loadAccountUrl(account, locale);
        mWebview.loadUrl(TmmsSuiteComMainEntry.shouldRestart ? homeUrl : createAccountUrl);
        // The timer starts only after the load begins; onPageFinished or onReceivedError stops it.
        showProgress();
        startTimeout();

    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog = null;
        // Only id 1000 builds a dialog; any other id returns null.
        switch (id) {
            case 1000:
                Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(LicenseExtend.this);
                builder.setTitle(R.string.network_error)
                        .setMessage(getResources().getString(R.string.create_account_server_unreachable))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                dialog = builder.create();
                break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as handled, but only the home item closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any wait dialog still showing as the activity goes away.
        dismissProgress();
    }

    class JsCallbackBridge {

        @JavascriptInterface
        public void Product4CheckoutCallback(String pID, String adddata) {
            Logger.debug(tag, String.format("callback: productID[%s], AdditinalData[%s]", pID, adddata));
        }

        @JavascriptInterface
        public void TiRenewCallback(String purchase, String action) {
            Logger.debug(tag, "purchase:" + purchase + "  action:" + action);
            Intent intent;
            // "InAppPurchase" opens PremiumFeaturesPurchaseActivity during a free trial and
            // ExtendProtection otherwise. "InputAK" opens InputAKActivity with from_page 110, and
            // any other value is only logged. The activity closes in every case.
            if (purchase.equals("InAppPurchase")) {
                Class cls = RemoteConfigManager.isInFreeTrial(LicenseExtend.this) ? PremiumFeaturesPurchaseActivity.class : ExtendProtection.class;
                intent = new Intent(LicenseExtend.this, cls);
                startActivity(intent);
            } else if (purchase.equals("InputAK")) {
                NetworkJobManager.getInstance(LicenseExtend.this);
                intent = new Intent(LicenseExtend.this, InputAKActivity.class);
                intent.putExtra("from_page", 110);
                startActivity(intent);
            } else {
                Logger.debug(tag, "purchase = " + purchase);
            }

            finish();
        }

    }

}
