/*
 * Opens a locale-dependent feedback page, either in this activity's in-app web view or through
 * ViewUtil.openUrl. getFeedbackUrl picks the page, and both start() and onCreate use it, so the
 * two paths always show the same address.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.CommonWebView;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class FeedbackActivity extends CommonWebView {

    private static final String TAG = LogTagUtil.makeTag(FeedbackActivity.class);

    /**
     * When needClearCache is true, this activity is launched to show the page in its web view;
     * when false, the URL goes to ViewUtil.openUrl and this activity is never started.
     */
    public static void start(Context context, boolean needClearCache) {
        if (needClearCache) {
            context.startActivity(new Intent(context, FeedbackActivity.class));
        } else {
            ViewUtil.openUrl(context, getFeedbackUrl(context));
        }
    }

    /**
     * If either ProviderConfig check is true, the jp address is used whatever the locale.
     * Otherwise a resolved locale equal to "ZH-TW", ignoring case (so "zh-tw" matches too), gets
     * the tw address, and any other locale gets the en address.
     */
    public static String getFeedbackUrl(Context context) {
        String url;
        String country = LocaleUtil.resolveLocale(context.getResources().getConfiguration().locale.toString());
        if (ProviderConfig.isFeatureEDisabled() || ProviderConfig.isEnabledAndCessp()) {
            url = context.getString(R.string.url_feedback_jp);
        } else {
            if (country.equalsIgnoreCase("ZH-TW")) {
                url = context.getString(R.string.url_feedback_tw);
            } else {
                url = context.getString(R.string.url_feedback_en);
            }
        }

        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setTitle(R.string.provide_feedback_title);

        // Both fields are filled before setBrowserUrl and loadPage so the menu and the page load
        // use the same address and user agent.
        this.url = getFeedbackUrl(this);
        this.userAgent = buildUserAgent(this);

        mMenuComOperation.setBrowserUrl(url, true);

        this.loadPage(this.url, this.userAgent);
    }

}
