/*
 * Dialog-style screen that shows the connected Wi-Fi name and lets the user add it to the trusted
 * list or dismiss it. onCreate binds the views, reads the connected SSID and BSSID once into
 * fields, and decides whether to show a download promotion panel. The button handlers then act on
 * those stored values.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;

public class TrustWifiActivity extends BaseActivity {

    @BindView(R.id.tv_pwp_download)
    TextView tvPwpDownload;
    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.rl_pwp_promotion)
    RelativeLayout rlPwpPromotion;
    @BindView(R.id.iv_pwp_close)
    ImageView ivPwpClose;

    private String ssid;
    private String bssid;

    /**
     * Records the BSSID and SSID pair captured when the screen opened rather than a fresh reading,
     * so if the connection changed meanwhile, the earlier network is trusted.
     */
    @OnClick(R.id.btn_open)
    public void trustThisWifi() {
        WtpProvider.getRepository(this).addTrustedWifi(bssid, ssid);
        String message = String.format(getResources().getString(R.string.wifi_trust_toast), ssid);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    @OnClick(R.id.btn_close)
    public void cancel() {
        finish();
    }

    @OnClick(R.id.iv_pwp_close)
    public void closePwpPromotion() {
        rlPwpPromotion.setVisibility(View.GONE);
        AppPrefs.setWifiTrustPwpPromotion(false);
    }

    @OnClick(R.id.tv_pwp_download)
    public void downloadPwp() {
        WifiScanResultActivity.openPwpDownloadPage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before the content view is set, because Android rejects window features
        // requested after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trust_wifi_dialog);
        // Fills the @BindView fields; setupViews and the visibility line below use them, so they
        // must follow this.
        ButterKnife.bind(this);
        ViewUtil.setupActivity(this);

        setupViews();
        // Shown only when all three hold: ProviderConfig reports the feature disabled, remote
        // config enables the promotion, and the user has not closed the panel before.
        rlPwpPromotion.setVisibility(ProviderConfig.isFeatureEDisabled() && RemoteConfigManager
                .isPwpPromotionEnabled() && AppPrefs
                .getWifiTrustPwpPromotion() ? View.VISIBLE : View.GONE);
    }

    private void setupViews() {
        // Read once per creation and used both for the message and later by trustThisWifi.
        bssid = NetworkUtils.getConnectedWifiBssid(this);
        ssid = NetworkUtils.getConnectedWifiSsid(this);

        message.setText(String.format(getResources().getString(R.string.wifi_trust_dialog_desc),
                ssid));
        SpannableString content = new SpannableString(getResources().getString(R.string
                .wifi_scan_result_pwp_download));
        // The underline spans the whole string, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvPwpDownload.setText(content);
    }
}
