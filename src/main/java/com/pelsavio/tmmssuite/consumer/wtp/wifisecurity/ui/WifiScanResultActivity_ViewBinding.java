/*
 * Binds the views of WifiScanResultActivity's layout into the activity's fields and wires eight
 * clickable views to activity methods, using ButterKnife's Utils lookups. The constructor looks up
 * every view in source and stores it on target. It also keeps each clickable view in its own field
 * here, so that unbind can later detach the listener. unbind reverses this: it clears the
 * activity's fields and this object's view references, and it may be called only once per binding.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class WifiScanResultActivity_ViewBinding implements Unbinder {
    /**
     * Activity that receives the views. unbind sets it to null and uses that null to detect a
     * second call.
     */
    private WifiScanResultActivity target;

    /**
     * Each view that gets a click listener is held in one of these eight fields, including views
     * with no matching activity field (encrypt row, tip close, both switch descriptions, download
     * button). For those views this is the only reference, and unbind needs it to remove the
     * listener.
     */
    private View viewPwpClose;
    private View viewCellularSwitchDesc;
    private View viewTipClose;
    private View viewWifiMitm;
    private View viewWifiEncrypt;
    private View viewWifiSwitchDesc;
    private View viewRemoveFromTrust;
    private View viewDownloadPwp;

    @UiThread
    public WifiScanResultActivity_ViewBinding(final WifiScanResultActivity target, View source) {
        this.target = target;

        // Reused for each clickable view: findRequiredView fetches it, castView type-checks it
        // into the activity field where there is one, then the listener is attached.
        View view;
        // findRequiredViewAsType throws IllegalStateException, naming the quoted field, when the
        // id is missing from source or the view is not of the given class. A layout change that
        // drops or retypes one of these ids therefore fails during binding, not later as a
        // NullPointerException.
        target.imgArrowUp = Utils.findRequiredViewAsType(source, R.id.img_arrow_up, "field 'imgArrowUp'", ImageView.class);
        target.mTipIcon = Utils.findRequiredViewAsType(source, R.id.img_exclamation, "field 'mTipIcon'", ImageView.class);
        target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_expire_in_days, "field 'tvDesc'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_desc, "field 'tvWifiRemoveFromTrust' and method 'removeFromTrustList'");
        target.tvWifiRemoveFromTrust = Utils.castView(view, R.id.tv_desc, "field 'tvWifiRemoveFromTrust'", TextView.class);
        viewRemoveFromTrust = view;
        // ButterKnife's DebouncingOnClickListener ignores clicks that arrive before the previous
        // click's handling has re-enabled it, so a quick double tap calls removeFromTrustList only
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.removeFromTrustList();
            }
        });
        target.imgArrowDown = Utils.findRequiredViewAsType(source, R.id.img_arrow_down, "field 'imgArrowDown'", ImageView.class);
        target.permTipBar = Utils.findRequiredViewAsType(source, R.id.perm_tip_bar, "field 'permTipBar'", LinearLayout.class);
        target.llWifiStatus = Utils.findRequiredViewAsType(source, R.id.ll_wifi_status, "field 'llWifiStatus'", LinearLayout.class);
        target.tvWifiName = Utils.findRequiredViewAsType(source, R.id.tv_wifi_name, "field 'tvWifiName'", TextView.class);
        target.ivWifiStatusIcon = Utils.findRequiredViewAsType(source, R.id.iv_wifi_status_icon, "field 'ivWifiStatusIcon'", ImageView.class);
        target.tvWifiStatusTxt = Utils.findRequiredViewAsType(source, R.id.tv_wifi_status_txt, "field 'tvWifiStatusTxt'", TextView.class);
        target.tvWifiNoInternetDesc = Utils.findRequiredViewAsType(source, R.id.tv_wifi_no_internet_desc, "field 'tvWifiNoInternetDesc'", TextView.class);
        target.tvWifiStatusTitle = Utils.findRequiredViewAsType(source, R.id.tv_wifi_status_title, "field 'tvWifiStatusTitle'", TextView.class);
        // Same field-plus-click pattern. This row and rl_wifi_encrypt further down both route to
        // showSecurityItems, so tapping either security row opens the same handler.
        view = Utils.findRequiredView(source, R.id.rl_wifi_mitm, "field 'rlWifiMitm' and method 'showSecurityItems'");
        target.rlWifiMitm = Utils.castView(view, R.id.rl_wifi_mitm, "field 'rlWifiMitm'", RelativeLayout.class);
        viewWifiMitm = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.showSecurityItems();
            }
        });
        target.ivWifiMitmStatus = Utils.findRequiredViewAsType(source, R.id.iv_wifi_mitm_status, "field 'ivWifiMitmStatus'", ImageView.class);
        target.tvWifiMitmDesc = Utils.findRequiredViewAsType(source, R.id.tv_wifi_mitm_desc, "field 'tvWifiMitmDesc'", TextView.class);
        target.ivWifiEncryptStatus = Utils.findRequiredViewAsType(source, R.id.iv_wifi_encrypt_status, "field 'ivWifiEncryptStatus'", ImageView.class);
        target.tvWifiEncryptDesc = Utils.findRequiredViewAsType(source, R.id.tv_wifi_encrypt_desc, "field 'tvWifiEncryptDesc'", TextView.class);
        target.tvWifiScanResultRecommend = Utils.findRequiredViewAsType(source, R.id.tv_wifi_scan_result_recommend, "field 'tvWifiScanResultRecommend'", TextView.class);
        target.llWifiSwitch = Utils.findRequiredViewAsType(source, R.id.ll_wifi_switch, "field 'llWifiSwitch'", LinearLayout.class);
        target.llWifiNoInternetAccess = Utils.findRequiredViewAsType(source, R.id.ll_wifi_no_internet_access, "field 'llWifiNoInternetAccess'", LinearLayout.class);
        target.tvAddTrustHint = Utils.findRequiredViewAsType(source, R.id.tv_add_trust_hint, "field 'tvAddTrustHint'", TextView.class);
        target.rlPwpEnable = Utils.findRequiredViewAsType(source, R.id.rl_pwp_enable, "field 'rlPwpEnable'", RelativeLayout.class);
        target.llNonPwpEnable = Utils.findRequiredViewAsType(source, R.id.ll_non_pwp_enable, "field 'llNonPwpEnable'", LinearLayout.class);
        target.rlPwpPromotion = Utils.findRequiredViewAsType(source, R.id.rl_pwp_promotion, "field 'rlPwpPromotion'", RelativeLayout.class);
        // The close icon is both stored as ivPwpClose and made clickable, so the activity can
        // change its state and still receive closePwpPromotion.
        view = Utils.findRequiredView(source, R.id.iv_pwp_close, "field 'ivPwpClose' and method 'closePwpPromotion'");
        target.ivPwpClose = Utils.castView(view, R.id.iv_pwp_close, "field 'ivPwpClose'", ImageView.class);
        viewPwpClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.closePwpPromotion();
            }
        });
        target.tvPwpEnableDesc = Utils.findRequiredViewAsType(source, R.id.tv_pwp_enable_desc, "field 'tvPwpEnableDesc'", TextView.class);
        // Click-only binding: the activity has no field for this row, and viewWifiEncrypt is the
        // only reference kept.
        view = Utils.findRequiredView(source, R.id.rl_wifi_encrypt, "method 'showSecurityItems'");
        viewWifiEncrypt = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.showSecurityItems();
            }
        });
        // This view and the three after it follow the same listener-only pattern. Each one maps a
        // single view to a single activity method with no field assignment on target.
        view = Utils.findRequiredView(source, R.id.tip_close, "method 'closeRemoveHint'");
        viewTipClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.closeRemoveHint();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_wifi_switch_desc, "method 'openSettingWifiPage'");
        viewWifiSwitchDesc = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.openSettingWifiPage();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_cellular_switch_desc, "method 'openSettingCellularPage'");
        viewCellularSwitchDesc = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.openSettingCellularPage();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_download_pwp, "method 'downloadPwp'");
        viewDownloadPwp = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.downloadPwp();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind()
    {
        // Copying target to a local and then nulling this.target makes the call non-repeatable: a
        // second unbind finds null and throws.
        WifiScanResultActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling every field that was bound on the activity drops its references to the view
        // tree, so the views can be released even while the activity object lives on.
        target.imgArrowUp = null;
        target.mTipIcon = null;
        target.tvDesc = null;
        target.tvWifiRemoveFromTrust = null;
        target.imgArrowDown = null;
        target.permTipBar = null;
        target.llWifiStatus = null;
        target.tvWifiName = null;
        target.ivWifiStatusIcon = null;
        target.tvWifiStatusTxt = null;
        target.tvWifiNoInternetDesc = null;
        target.tvWifiStatusTitle = null;
        target.rlWifiMitm = null;
        target.ivWifiMitmStatus = null;
        target.tvWifiMitmDesc = null;
        target.ivWifiEncryptStatus = null;
        target.tvWifiEncryptDesc = null;
        target.tvWifiScanResultRecommend = null;
        target.llWifiSwitch = null;
        target.llWifiNoInternetAccess = null;
        target.tvAddTrustHint = null;
        target.rlPwpEnable = null;
        target.llNonPwpEnable = null;
        target.rlPwpPromotion = null;
        target.ivPwpClose = null;
        target.tvPwpEnableDesc = null;

        // Each listener is an anonymous class that captures target, so removing it stops a
        // surviving view from keeping the activity reachable. The constructor sets all eight view
        // fields, so these calls assume it completed.
        viewRemoveFromTrust.setOnClickListener(null);
        viewRemoveFromTrust = null;
        viewWifiMitm.setOnClickListener(null);
        viewWifiMitm = null;
        viewPwpClose.setOnClickListener(null);
        viewPwpClose = null;
        viewWifiEncrypt.setOnClickListener(null);
        viewWifiEncrypt = null;
        viewTipClose.setOnClickListener(null);
        viewTipClose = null;
        viewWifiSwitchDesc.setOnClickListener(null);
        viewWifiSwitchDesc = null;
        viewCellularSwitchDesc.setOnClickListener(null);
        viewCellularSwitchDesc = null;
        viewDownloadPwp.setOnClickListener(null);
        viewDownloadPwp = null;
    }
}
