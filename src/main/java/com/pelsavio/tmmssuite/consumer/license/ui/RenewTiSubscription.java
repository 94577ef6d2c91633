/*
 * Opens the web page for renewing or buying a subscription inside the shared web-view screen, then
 * waits for the page to call back through a JavaScript bridge. onCreate picks the title from the
 * trial and purchase-option state, gathers device, locale, license and auth-key values, and builds
 * one query URL from them. The page later calls TiRenewCallback, which opens either a purchase
 * screen or the activation-code entry screen and closes this one.
 */
package com.pelsavio.tmmssuite.consumer.license.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.CommonWebView;
import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.ReferralParams;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.DeviceIdUtil;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RenewTiSubscription extends CommonWebView {
    private static final String TAG = LogTagUtil.getTag(RenewTiSubscription.class);

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Trial users get the buy title or the general renew title depending on whether the buy
        // page carries purchase options; everyone else gets the renew title.
        if (NetworkJobManager.getInstance(RenewTiSubscription.this).isTrial()) {
            if (NetworkJobManager.getInstance(RenewTiSubscription.this)
                    .isBuyNowPageIncludePurchaseOptions()) {
                getSupportActionBar().setTitle(R.string.buy_activite);
            } else {
                //For trial
                getSupportActionBar().setTitle(R.string.renew_titanium_page_general_title);
            }
        } else {
            getSupportActionBar().setTitle(R.string.renew_activite);
        }

        // get uuid
        String uuid = DeviceIdUtil.getGuid(this.getApplicationContext());
        // Without a device GUID the screen closes before any URL is built or page loaded.
        if (uuid == null) {
            Logger.error(TAG, "can not get guid");
            finish();
            return;
        }

        // get locale
        String locale = LocaleUtil.resolveLocale(getResources().getConfiguration().locale
                .toString());
        Logger.info(TAG, "local:" + locale);

        // get model info
        String model = Build.MODEL;
        Logger.info(TAG, "model:" + model);

        String encodeModel;
        try {
            encodeModel = URLEncoder.encode(model, "utf-8");
            Logger.info(TAG, "encode model:" + encodeModel);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.info(TAG, "UnsupportedEncodingException");
        }

        //get authKey
        String authKey = getSharedPreferences("NETWORK_PREF", MODE_PRIVATE).getString("AUTH_KEY",
                "");
        String encodeAuthKey = null;
        try {
            encodeAuthKey = URLEncoder.encode(authKey, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // userAgent and url are inherited fields that the base screen's page loading uses.
        userAgent = buildUserAgent(this);

        // generate renew page url
        String httpsProtocol = RenewTiSubscription.this.getString(R.string.url_protocol_https);
        String regDomain = "reg.example";
        String path = RenewTiSubscription.this.getString(R.string.url_path_enterAK_renew);

        // Each parameter name comes from a string resource and is concatenated directly with its
        // value, so every value after the path lands in the query in this fixed order.
        url = httpsProtocol
                + regDomain
                + path
                + getString(R.string.url_parameter_SN) + NetworkJobManager.getInstance(this.getApplicationContext()).getDefaultSn()
                + getString(R.string.url_parameter_PID) + NetworkJobManager.getInstance(this.getApplicationContext()).pid()
                + getString(R.string.url_parameter_VID) + ReferralParams.getReferralCampaign(this)
                + getString(R.string.url_parameter_UID) + uuid
                + getString(R.string.url_parameter_AUTHKEY) + encodeAuthKey
                + getString(R.string.url_parameter_LOCALE) + locale
                + getString(R.string.url_parameter_APPVER) + AppVersion.getBuildVersion()
                + getString(R.string.url_parameter_CID) + "INAPPAP"
                + getString(R.string.url_parameter_SRC) + getString(R.string.url_parameter_SRC_value)
                + getString(R.string.url_parameter_devicecountID) + LicenseFacade.getDeviceId(this);

        // The page reaches the bridge under the name TMMSCallbackObj; only methods marked
        // @JavascriptInterface are callable from script.
        webView.addJavascriptInterface(new JsCallbackBridge(), "TMMSCallbackObj");
        mMenuComOperation.setBrowserUrl(url, false);
        // The URL is handed to the menu helper before loading so both see the same address.
        loadPage(url, userAgent);
        // query omitted, it carries the auth key
        Logger.info(TAG, "Renew Ti url:" + httpsProtocol + regDomain + path);
    }

    /**
     * Methods invoked from JavaScript run on a WebView-owned background thread, not the UI thread.
     */
    class JsCallbackBridge {

        @JavascriptInterface
        public void TiRenewCallback(String purchase, String inputAK) {
            Logger.info(TAG, "purchase:"+purchase + "  action:" + inputAK);
            Intent intent;
            if (purchase.equals("InAppPurchase")) {
                //jump to buy page
                Class<?> toBuyActivity;
                // Users in a free trial go to the premium-features purchase screen; others go to
                // the extend-protection screen.
                if(RemoteConfigManager.isInFreeTrial(RenewTiSubscription.this)) {
                    toBuyActivity = PremiumFeaturesPurchaseActivity.class;
                } else {
                    toBuyActivity = ExtendProtection.class;
                }

                intent = new Intent(RenewTiSubscription.this, toBuyActivity);
                startActivity(intent);
            } else if (purchase.equals("InputAK")) {
                //jump to input auth key activity
                NetworkJobManager manager = NetworkJobManager.getInstance(RenewTiSubscription.this);
                intent = new Intent(RenewTiSubscription.this, InputAKActivity.class);
                // Extra tags this launch of the activation-code screen with origin code 110.
                intent.putExtra("from_page", 110);
                startActivity(intent);
            } else {
                Logger.info(TAG, "purchase = "+purchase);
            }
            // The screen closes after every callback, including unrecognized purchase values that
            // only get logged.
            finish();
        }
    }
}
