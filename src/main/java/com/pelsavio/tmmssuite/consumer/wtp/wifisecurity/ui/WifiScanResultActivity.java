/*
 * Shows the result of a Wi-Fi security check for the currently connected network and keeps that
 * result current. onCreate binds the views, decides whether the promotion banner is shown,
 * registers on EventBus and observes the trusted Wi-Fi list from TrustedWifiViewModel.
 * refreshWifiStatus renders the page and runs on each list change, on each onResume when no check
 * is running, and after a "wifi_check_finish" event. It reads the connected SSID/BSSID and the
 * stored check flags in AppPrefs, then picks one of three layouts: Pwp enabled, network not safe,
 * or connected with per-item results. While WifiSecurityState reports a check in progress, a
 * progress dialog is shown; dismissProgressDialog closes it and then re-renders the page.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.main.ui.RateDialogActivity;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedMenuActivity;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.UrlPendingRegistry;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry;
import com.pelsavio.tmmssuite.wtp.vm.TrustedWifiViewModel;
import com.pelsavio.uicomponent.Dialog2;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The page after scan
 */
public class WifiScanResultActivity extends TrackedMenuActivity {
    /**
     * Log tag shared by the instance methods and by the static openPwpDownloadPage.
     */
    private static final String TAG = LogTagUtil.makeLogTag(WifiScanResultActivity.class);

    @BindView(R.id.ll_wifi_status)
    LinearLayout llWifiStatus;
    @BindView(R.id.img_arrow_up)
    ImageView imgArrowUp;
    @BindView(R.id.img_arrow_down)
    ImageView imgArrowDown;
    @BindView(R.id.iv_wifi_status_icon)
    ImageView ivWifiStatusIcon;
    @BindView(R.id.tv_wifi_status_txt)
    TextView tvWifiStatusTxt;
    @BindView(R.id.ll_wifi_switch)
    LinearLayout llWifiSwitch;
    @BindView(R.id.tv_wifi_status_title)
    TextView tvWifiStatusTitle;
    @BindView(R.id.tv_desc)
    TextView tvDesc;
    @BindView(R.id.tv_wifi_name)
    TextView tvWifiName;
    @BindView(R.id.iv_wifi_mitm_status)
    ImageView ivWifiMitmStatus;
    @BindView(R.id.iv_wifi_encrypt_status)
    ImageView ivWifiEncryptStatus;
    @BindView(R.id.tv_wifi_mitm_desc)
    TextView tvWifiMitmDesc;
    @BindView(R.id.tv_wifi_encrypt_desc)
    TextView tvWifiEncryptDesc;
    @BindView(R.id.ll_non_pwp_enable)
    LinearLayout llNonPwpEnable;
    @BindView(R.id.tv_pwp_enable_desc)
    TextView tvPwpEnableDesc;
    @BindView(R.id.rl_pwp_enable)
    RelativeLayout rlPwpEnable;
    @BindView(R.id.tv_wifi_scan_result_recommend)
    TextView tvWifiScanResultRecommend;
    @BindView(R.id.rl_pwp_promotion)
    RelativeLayout rlPwpPromotion;
    @BindView(R.id.tv_wifi_no_internet_desc)
    TextView tvWifiNoInternetDesc;
    @BindView(R.id.rl_wifi_mitm)
    RelativeLayout rlWifiMitm;
    @BindView(R.id.perm_tip_bar)
    LinearLayout permTipBar;
    @BindView(R.id.tv_wifi_remove_from_trust)
    TextView tvWifiRemoveFromTrust;
    @BindView(R.id.tip_icon)
    ImageView mTipIcon;
    @BindView(R.id.ll_wifi_no_internet_access)
    LinearLayout llWifiNoInternetAccess;
    @BindView(R.id.tv_add_trust_hint)
    TextView tvAddTrustHint;
    @BindView(R.id.iv_pwp_close)
    ImageView ivPwpClose;

    /**
     * Null means no dialog is showing. showProgressDialog uses non-null as its guard so repeated
     * onResume calls during one check do not stack dialogs. dismissProgressDialog and onDestroy
     * reset it to null.
     */
    private ProgressDialog progressDialog = null;

    private TrustedWifiViewModel trustedWifiViewModel;
    /**
     * Cached by each refreshWifiStatus call. removeFromTrustList uses these values, so the confirm
     * dialog and the removal act on the network last shown, not on one read again at click time.
     */
    private String bssid, ssid;

    /**
     * Counts how often this page is opened from a "wifi_alert" source and opens RateDialogActivity
     * on the second such opening. Traced: stored 0 becomes 1 and is saved; stored 1 becomes 2, the
     * rate page starts and 2 is saved; stored 2 becomes 3, which returns before saving, so the
     * counter stays at 2 and the rate page never opens again.
     */
    private void checkWifiAlertRating() {
        if (AppPrefs.getNeverShowRateRecommend()) {
            return;
        }

        // Either provider condition is enough to allow the rating prompt.
        if (ProviderConfig.isNotCessp() || ProviderConfig.isRateSupported()) {
            Intent intent = getIntent();

            if (intent != null) {
                String source = intent.getStringExtra("from_source");
                // The isEmpty check also covers a missing extra (null) before equals is called.
                if (!TextUtils.isEmpty(source) && source.equals("wifi_alert")) {
                    int wifiCheckNotiNum = AppPrefs.getWifiCheckRiskNotiNum();
                    wifiCheckNotiNum++;
                    if (wifiCheckNotiNum > 2) {
                        return;
                    } else if (wifiCheckNotiNum == 2) {
                        Intent intentRate = new Intent(this, RateDialogActivity.class);
                        intentRate.putExtra("rate_extra_from", "FromScan");
                        startActivity(intentRate);
                    }

                    AppPrefs.setWifiCheckRiskNotiNum(wifiCheckNotiNum);
                }
            }
        }
    }

    public static void openPwpDownloadPage(Context context) {
        Intent intentWebsite = new Intent(Intent.ACTION_VIEW);
        if (GoogleAppUtil.isMarketAvailable(context) && (GoogleAppUtil.isGoogleAccountPresent(context))) {
            Logger.info(TAG, "pwp url :" + "market://details?id=com.pelsavio.wifiprotection&referrer=utm_source%3DVBM%26utm_medium%3DApp%26utm_campaign%3DVBMWIFI");
            intentWebsite.setData(Uri.parse("market://details?id=com.pelsavio.wifiprotection&referrer=utm_source%3DVBM%26utm_medium%3DApp%26utm_campaign%3DVBMWIFI"));

            // setPackage restricts the market intent to the Play Store app, so no other market
            // handler can take it.
            intentWebsite.setPackage("com.android.vending");
            context.startActivity(intentWebsite);
        } else {
            try {
                intentWebsite.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pelsavio.wifiprotection"));
                intentWebsite.addCategory(Intent.CATEGORY_BROWSABLE);
                context.startActivity(intentWebsite);
            } catch (ActivityNotFoundException e) {
                Logger.error("MenuCommonOperation", " no browser could be opened for rating");
            }
        }
    }

    /**
     * Renders the whole result area from current state. There are three mutually exclusive
     * branches, and the first two return early. Because views keep their visibility from earlier
     * calls, each branch resets the containers it depends on: llNonPwpEnable, rlPwpEnable,
     * rlWifiMitm and the no-internet views.
     */
    private void refreshWifiStatus() {
        bssid = NetworkUtils.getConnectedWifiBssid(this);
        ssid = NetworkUtils.getConnectedWifiSsid(this);
        Logger.info(TAG, "SSID:" + ssid + ";BSSID:" + bssid);
        // The Pwp check comes first and overrides every check result: the page turns green and
        // only the Pwp panel and network name are shown.
        if (ViewUtil.isPwpEnabled(WifiScanResultActivity.this)) {
            permTipBar.setVisibility(View.GONE);
            ivWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_green));
            tvWifiStatusTxt.setText(R.string.wifi_scan_result_secure_by_pwp);
            tvWifiStatusTxt.setTextColor(getResources().getColor(R.color.status_green));
            llNonPwpEnable.setVisibility(View.GONE);
            rlPwpEnable.setVisibility(View.VISIBLE);
            tvWifiName.setVisibility(View.VISIBLE);
            tvWifiName.setText(String.format(getResources().getString(R.string.wifi_scan_result_wifi_name), ssid));
            tvPwpEnableDesc.setText(String.format(getResources().getString(R.string.wifi_status_insecure_PWP_on), ssid));
            llWifiStatus.setBackgroundResource(R.drawable.bg_status_green);
            return;
        }
        // In the not-safe-network branch the MITM row is hidden and only the encryption flag
        // decides the title, icon and background.
        if (!WifiSecurityState.isSafeNetwork()) {
            showNoInternetStatus();
            rlWifiMitm.setVisibility(View.GONE);
            llNonPwpEnable.setVisibility(View.VISIBLE);
            rlPwpEnable.setVisibility(View.GONE);
            llWifiNoInternetAccess.setVisibility(View.VISIBLE);
            tvWifiNoInternetDesc.setVisibility(View.VISIBLE);
            // If the registry holds this BSSID, the remove hint is shown. Otherwise the tip bar is
            // hidden and the add-trust hint appears only when encryption failed.
            if (UrlPendingRegistry.contains(bssid)) {
                showRemoveTrustHint();
                tvAddTrustHint.setVisibility(View.GONE);
            } else {
                permTipBar.setVisibility(View.GONE);
                if (!AppPrefs.getWifiCheckEncrypt()) {
                    showAddTrustHint();
                } else {
                    tvAddTrustHint.setVisibility(View.GONE);
                }
            }
            // The encryption flag alone picks yellow with the switch row, or green without it. The
            // green case also hides the add-trust hint again.
            if (!AppPrefs.getWifiCheckEncrypt()) {
                tvWifiStatusTitle.setText(R.string.wifi_scan_result_risk_found);
                ivWifiEncryptStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_exclamation));
                tvWifiEncryptDesc.setText(R.string.wifi_scan_result_risk_found_encrypt);
                llWifiSwitch.setVisibility(View.VISIBLE);
                llWifiStatus.setBackgroundResource(R.drawable.bg_status_yellow);
            } else {
                tvWifiStatusTitle.setText(R.string.wifi_scan_result_no_risk_title);
                ivWifiEncryptStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_check));
                tvWifiEncryptDesc.setText(R.string.wifi_scan_result_no_risk_encrypt);
                llWifiSwitch.setVisibility(View.GONE);
                tvAddTrustHint.setVisibility(View.GONE);
                llWifiStatus.setBackgroundResource(R.drawable.bg_status_green);
            }
            return;
        }
        // Connected and safe-network branch: it shows the name, the MITM row and both check items,
        // and hides the no-internet views.
        tvWifiName.setVisibility(View.VISIBLE);
        rlWifiMitm.setVisibility(View.VISIBLE);
        llWifiNoInternetAccess.setVisibility(View.GONE);
        tvWifiNoInternetDesc.setVisibility(View.GONE);
        llNonPwpEnable.setVisibility(View.VISIBLE);
        rlPwpEnable.setVisibility(View.GONE);
        // A registered BSSID gets the info tip icon only when encryption passed and no MITM was
        // flagged; any risk gets the exclamation icon. tvDesc is shown again after
        // showRemoveTrustHint hid it.
        if (UrlPendingRegistry.contains(bssid)) {
            showRemoveTrustHint();
            tvDesc.setVisibility(View.VISIBLE);
            if (AppPrefs.getWifiCheckEncrypt() && !AppPrefs.getWifiCheckMitm()) {
                mTipIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_tip_info));
                tvDesc.setText(String.format(getResources().getString(R.string.wifi_status_trust_safe), ssid));
            } else {
                mTipIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_tip_exclamation));
                tvDesc.setText(String.format(getResources().getString(R.string.wifi_status_trust_insecure), ssid));
            }
            tvAddTrustHint.setVisibility(View.GONE);
        } else {
            permTipBar.setVisibility(View.GONE);
            // The add-trust hint appears whenever any risk exists, that is, encryption false or
            // MITM true.
            if (!AppPrefs.getWifiCheckEncrypt() || AppPrefs.getWifiCheckMitm()) {
                showAddTrustHint();
            } else {
                tvAddTrustHint.setVisibility(View.GONE);
            }
        }

        tvWifiName.setText(String.format(getResources().getString(R.string.wifi_scan_result_wifi_name), ssid));
        // Four-way mapping of the two flags. Encrypt true with MITM false is secure. Encrypt true
        // with MITM true is a MITM risk only. Encrypt false with MITM false is an encryption risk
        // only. Both failing marks both items with exclamation icons.
        if (AppPrefs.getWifiCheckEncrypt() && !AppPrefs.getWifiCheckMitm()) {
            showSecureStatus();
            ivWifiMitmStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_check));
            tvWifiMitmDesc.setText(R.string.wifi_scan_result_no_risk_mitm);
            ivWifiEncryptStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_check));
            tvWifiEncryptDesc.setText(R.string.wifi_scan_result_no_risk_encrypt);
        } else if (AppPrefs.getWifiCheckEncrypt()) {
            showRiskStatus();
            ivWifiMitmStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_exclamation));
            ivWifiEncryptStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_check));
            tvWifiEncryptDesc.setText(R.string.wifi_scan_result_no_risk_encrypt);
            tvWifiMitmDesc.setText(R.string.wifi_scan_result_risk_found_mitm);
        } else if (!AppPrefs.getWifiCheckMitm()) {
            showRiskStatus();
            ivWifiMitmStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_check));
            ivWifiEncryptStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_exclamation));
            tvWifiEncryptDesc.setText(R.string.wifi_scan_result_risk_found_encrypt);
            tvWifiMitmDesc.setText(R.string.wifi_scan_result_no_risk_mitm);
        } else {
            showRiskStatus();
            ivWifiMitmStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_exclamation));
            ivWifiEncryptStatus.setImageDrawable(getResources().getDrawable(R.drawable.ico_item_exclamation));
            tvWifiEncryptDesc.setText(R.string.wifi_scan_result_risk_found_encrypt);
            tvWifiMitmDesc.setText(R.string.wifi_scan_result_risk_found_mitm);
        }
    }

    /**
     * Green header for the no-risk case; it also hides the switch row that leads to the item
     * details.
     */
    private void showSecureStatus() {
        ivWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_green));
        tvWifiStatusTxt.setText(R.string.wifi_scan_result_no_risk);
        tvWifiStatusTxt.setTextColor(getResources().getColor(R.color.status_green));
        tvWifiStatusTitle.setText(R.string.wifi_scan_result_no_risk_title);
        llWifiSwitch.setVisibility(View.GONE);
        llWifiStatus.setBackgroundResource(R.drawable.bg_status_green);
    }

    /**
     * Yellow header for any risk. It shows the switch row so the user can open
     * WifiSecurityItemsActivity.
     */
    private void showRiskStatus() {
        ivWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_yellow));
        llWifiSwitch.setVisibility(View.VISIBLE);
        tvWifiStatusTxt.setText(R.string.wifi_scan_result_risk_found);
        tvWifiStatusTxt.setTextColor(getResources().getColor(R.color.status_orange));
        tvWifiStatusTitle.setText(R.string.wifi_scan_result_risk_found);
        llWifiStatus.setBackgroundResource(R.drawable.bg_status_yellow);
    }

    /**
     * Greys the header and hides the network name. The caller still sets the title and background.
     */
    private void showNoInternetStatus() {
        tvWifiName.setVisibility(View.GONE);
        ivWifiStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_wifi_status_gray));
        tvWifiStatusTxt.setTextColor(getResources().getColor(R.color.gray));
        tvWifiStatusTxt.setText(R.string.wifi_scan_result_no_internet);
    }

    /**
     * Shows the tip bar with an underlined remove link. The arrows and tvDesc are hidden, so
     * callers that want the description must show it again afterwards.
     */
    private void showRemoveTrustHint() {
        permTipBar.setVisibility(View.VISIBLE);
        imgArrowUp.setVisibility(View.GONE);
        imgArrowDown.setVisibility(View.GONE);
        tvDesc.setVisibility(View.GONE);
        tvWifiRemoveFromTrust.setTextColor(getResources().getColor(R.color.blue));
        ViewUtil.setUnderlinedText(tvWifiRemoveFromTrust, getResources().getString(R.string.wifi_scan_result_remove_trust_hint));
    }

    /**
     * Builds the hint as a clickable first string that opens TrustWifiActivity, a space, then the
     * plain second string. The text is cleared first because append would otherwise stack copies
     * on every refresh.
     */
    private void showAddTrustHint() {
        tvAddTrustHint.setVisibility(View.VISIBLE);
        final String wifiAddTrustHint = getResources().getString(R.string.wifi_scan_result_add_trust_hint_1);
        SpannableString wifiAddTrustCustomized = new SpannableString(wifiAddTrustHint);
        tvAddTrustHint.setText("");
        wifiAddTrustCustomized.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WifiScanResultActivity.this, TrustWifiActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint item) {
                super.updateDrawState(item);
                item.setColor(getResources().getColor(R.color.scan_percent_blue));
                item.setUnderlineText(true);
            }
        }, 0, wifiAddTrustHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAddTrustHint.append(wifiAddTrustCustomized);
        tvAddTrustHint.append(" ");
        tvAddTrustHint.append(getResources().getString(R.string.wifi_scan_result_add_trust_hint_2));
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        tvAddTrustHint.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only one dialog at a time; the non-null field means one is already up.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            return;
        }
        Logger.info(TAG, "showProgressDlg again");
        progressDialog = new ProgressDialog(WifiScanResultActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // Cancelling the wait leaves the page instead of showing a result that has not been
        // computed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WifiScanResultActivity.this.finish();
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key also finishes the page. Returning false still lets the dialog
                // handle the key normally.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    WifiScanResultActivity.this.finish();
                }
                return false;
            }
        });
        try {
            progressDialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Always re-renders, even when no dialog was showing. The field is reset to null even if
     * dismiss throws, so a later check can show a fresh dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception exception) {
                progressDialog = null;
            }
        }
        refreshWifiStatus();
    }

    /**
     * Returns true if the package manager knows the name. GET_UNINSTALLED_PACKAGES also matches
     * packages uninstalled with their data kept.
     */
    public boolean isPackageInstalled(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hides the banner and stores the choice; onCreate reads that preference, so the banner stays
     * hidden on later visits.
     */
    @OnClick(R.id.iv_pwp_close)
    public void closePwpPromotion() {
        rlPwpPromotion.setVisibility(View.GONE);
        AppPrefs.setWifiResultPwpPromotion(false);
    }

    /**
     * Hides the tip bar only for now; the next refresh may show it again.
     */
    @OnClick(R.id.iv_close_tip)
    public void closeRemoveHint() {
        permTipBar.setVisibility(View.GONE);
    }

    @OnClick(R.id.iv_pwp_download)
    public void downloadPwp() {
        openPwpDownloadPage(this);
    }

    /**
     * ButterKnife.bind must run before any method touches the bound views. The LiveData observer
     * delivers the current trusted list once the activity is started, and each later change
     * re-renders the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_scan_result_main);
        ButterKnife.bind(this);
        getSupportActionBar().setTitle(R.string.wifi_scan_result_title);
        checkWifiAlertRating();
        // The promotion banner is shown only if all four conditions hold; onResume also hides it
        // once the promoted package is installed.
        rlPwpPromotion.setVisibility(ProviderConfig.isFeatureEDisabled() && RemoteConfigManager.isPwpPromotionEnabled() && AppPrefs.getWifiResultPwpPromotion()
                && !isPackageInstalled(this, "com.pelsavio.wifiprotection") ?
                View.VISIBLE : View.GONE);
        EventBus.getDefault().register(this);
        trustedWifiViewModel = WtpProvider.getTrustedWifiViewModel(WifiScanResultActivity.this);
        trustedWifiViewModel.getWifiList().observe(this, new Observer<List<TrustedWifiEntry>>() {
            @Override
            public void onChanged(@Nullable List<TrustedWifiEntry> wifiList) {
                refreshWifiStatus();
            }
        });
    }

    /**
     * The dialog is dismissed before the window goes away so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception exception) {
            }
            progressDialog = null;
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode keeps the dismiss and the view updates on the UI thread. Event types other
     * than "wifi_check_finish" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiCheckEvent event) {
        if (event.getType().equals("wifi_check_finish")) {
            Logger.debug(TAG, "onMessageEvent: " + event.getType());
            dismissProgressDialog();
        }
    }

    /**
     * The install check is repeated here because the user may return from the store. A running
     * check gets the waiting dialog; otherwise the page is refreshed with the stored results.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        if (isPackageInstalled(this, "com.pelsavio.wifiprotection")) {
            rlPwpPromotion.setVisibility(View.GONE);
        }
        if (WifiSecurityState.isCheckInProgress()) {
            showProgressDialog();
        } else {
            refreshWifiStatus();
        }
    }

    /**
     * Opens the system data roaming settings; a missing handler only prints the stack trace.
     */
    @OnClick(R.id.llcellular)
    public void openSettingCellularPage() {
        try {
            startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system Wi-Fi settings, with the same failure handling.
     */
    @OnClick(R.id.llwifi)
    public void openSettingWifiPage() {
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation using the cached ssid. Confirming removes the cached bssid through the
     * view model and shows a toast; cancelling only closes the dialog.
     */
    @OnClick(R.id.tv_wifi_remove_from_trust)
    public void removeFromTrustList() {
        String dialogDesc = String.format(getResources().getString(R.string.wifi_remove_trust_dialog_desc), ssid);
        new Dialog2.AlertDialogBuilder(WifiScanResultActivity.this).
                setMessage(dialogDesc).
                setPositiveButton(R.string.wifi_remove_trust_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trustedWifiViewModel.removeWifi(bssid);
                        String toastText = String.format(getResources().getString(R.string.wifi_remove_trust_toast), ssid);
                        Toast.makeText(WifiScanResultActivity.this, toastText, Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Opens the per-item security details from the switch row, which is visible only in the risk
     * layouts.
     */
    @OnClick(R.id.ll_wifi_switch)
    public void showSecurityItems() {
        try {
            startActivity(new Intent(WifiScanResultActivity.this, WifiSecurityItemsActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
