/*
 * Demo screen that opens a sample block page in Chrome to show web protection, with a license
 * panel and an activate button. onCreate binds views via ButterKnife, shows the localized demo
 * page URL, turns off the first-show tip and registers a back overlay view. Tapping the link
 * launches Chrome on a block-page URL built from the locale; with overlay permission, the back
 * view is shown one second later through the handler. onDestroy clears pending handler callbacks
 * and unregisters the view. onResume toggles the license panel and link styling from
 * LicenseFacade.isLicenseValid, and the activate button picks its target screen from the provider
 * and trial state.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;

public class FeatureDemoActivity extends TrackedActivity {

    private static final String TAG = LogTagUtil.getTag(FeatureDemoActivity.class);

    private boolean fromFeatureDemo = false;
    private FeatureDemoBackView backView = new FeatureDemoBackView();
    /**
     * Holds the delayed overlay task; onDestroy removes all its callbacks so the task cannot run
     * after the activity is gone.
     */
    private Handler handler = new Handler();
    private String buildFeatureDemoUrl() {
        Context appContext = getApplicationContext();
        String language = appContext.getResources().getConfiguration().locale.toString();
        // The device locale string is reformatted by LocaleUtil with a hyphen separator before
        // becoming a path segment.
        language = LocaleUtil.formatLocale(language, "-", LocaleUtil.CaseMode.LOWER_UPPER);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("https://cdn.content.example/demo/FeatureDemo/");
        strBuilder.append(language)
                .append("/FeatureDemo.html");
        Logger.debug(TAG, "feature demo link:" + strBuilder.toString());
        return strBuilder.toString();
    }
    private String buildBlockPageUrl() {
        Context appContext = getApplicationContext();
        String language = appContext.getResources().getConfiguration().locale.toString();
        language = LocaleUtil.formatLocale(language, "-", LocaleUtil.CaseMode.LOWER_UPPER);
        String urlMobile = "https://warnpage.service.example/page/BlockPage?";
        // The Address parameter starts as the encoded demo folder; the locale folder, an encoded
        // slash and the page name are appended after it, so the whole address is one query value.
        String blockPageLink = String.format("LOCALE=%s&Address=%s",
                LocaleUtil.toLocaleParam(getResources().getConfiguration().locale.toString()),
                Uri.encode("https://cdn.content.example/demo/FeatureDemo/")
                );
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(urlMobile)
                .append(blockPageLink)
                .append(language).append("%2F").append("FeatureDemo.html")
                .append("&Type=Reference&Rating=Dangerous&TypeInt=49&RatingInt=1&BlockedType=WRS#");
        Logger.debug(TAG, "feature demo block link:" + strBuilder.toString());
        return strBuilder.toString();
    }
    @BindView(R.id.btn_activate_now)
    Button btnActivateNow;
    @OnClick(R.id.btn_activate_now)
    public void onActivateLicense() {
        Intent intent;
        Context ctx = this;
        // Provider config is checked before trial state; every path carries the same
        // premium-features extra.
        if (ProviderConfig.isCESSP2()) {
            intent = new Intent(ctx, InputAKActivity.class);
        } else if (RemoteConfigManager.isInFreeTrial(ctx)) {
            intent = new Intent(ctx, PremiumFeaturesPurchaseActivity.class);
        } else {
            intent = new Intent(ctx, ExtendProtection.class);
        }
        intent.putExtra("intent_extra_from_premium_features", true);
        startActivity(intent);
    }
    @BindView(R.id.ll_license_expired)
    LinearLayout mExpiredLayout;
    @BindView(R.id.tv_feature_demo_link)
    TextView mFeatureDemoLink;
    @BindView(R.id.img_open_url)
    ImageView mOpenUrl;
    @BindView(R.id.tv_feature_demo_license_desc)
    TextView tvActivateDesc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_demo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feature_demo_title);

        final Intent intent = getIntent();
        String source = intent.getStringExtra("is_source");
        if (!TextUtils.isEmpty(source) && source.equals("from_feature_demo")) {
            fromFeatureDemo = true;
        }
        AppPrefs.setFirstShowFeatureDemoTip(false);
        // Binding must precede any use of the bound views, such as setting the link text below.
        ButterKnife.bind(this);
        mFeatureDemoLink.setText(buildFeatureDemoUrl());
        backView.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (backView != null) {
            backView.unregister(this);
        }
    }
    @OnClick(R.id.tv_feature_demo_link)
    public void onOpenUrl() {
        try {
            Intent launchIntent = new Intent("android.intent.action.VIEW");
            launchIntent.addCategory("android.intent.category.BROWSABLE");
            // Restricting to Chrome makes startActivity throw ActivityNotFoundException when
            // Chrome is absent; that is caught and logged, and the overlay is then never
            // scheduled.
            launchIntent.setPackage("com.android.chrome");
            launchIntent.setData(Uri.parse(buildBlockPageUrl()));
            startActivity(launchIntent);
            // The back overlay is shown only with draw-over-apps permission, one second after
            // Chrome starts.
            if (PermissionUtil.canDrawOverlays(this)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backView.show(FeatureDemoActivity.this);
                    }
                }, 1000);
            }
        } catch (ActivityNotFoundException ex) {
            Logger.debug(TAG, ex.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When isLicenseValid returns true, the license panel is shown and the link is greyed out
        // and made unclickable.
        if (LicenseFacade.isLicenseValid(this)) {
            mExpiredLayout.setVisibility(View.VISIBLE);
            mFeatureDemoLink.setTextColor(getResources().getColor(R.color.light_gray_1));
            mOpenUrl.setImageDrawable(getResources().getDrawable(R.drawable.img_open_url_disabled));
            mFeatureDemoLink.setClickable(false);
            NetworkJobManager nj = NetworkJobManager.getInstance(this);
            // Logged-in users without a free license get the renew wording; everyone else gets the
            // buy wording.
            if (nj.isLogin() && !LicenseFacade.isFreeLicense(nj)) {
                tvActivateDesc.setText(R.string.feature_demo_full_license_expired);
                btnActivateNow.setText(R.string.renew_activite);
            } else {
                tvActivateDesc.setText(R.string.feature_demo_trial_license_expired);
                btnActivateNow.setText(R.string.buy_activite);
            }
        } else {
            // Otherwise the panel is hidden and the link colour and icon are restored.
            mExpiredLayout.setVisibility(View.GONE);
            mFeatureDemoLink.setTextColor(getResources().getColor(R.color.scan_percent_blue));
            mOpenUrl.setImageDrawable(getResources().getDrawable(R.drawable.img_open_url));
        }
    }
}
