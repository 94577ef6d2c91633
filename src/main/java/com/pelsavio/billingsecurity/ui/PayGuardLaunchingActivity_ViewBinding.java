/*
 * Connects the launching activity to its layout. The constructor looks up each view by resource
 * id, assigns it to the activity's fields, and attaches debounced click listeners that forward the
 * switch-net, open-anyway and close taps to the activity's handlers. The three clicked views are
 * kept so that unbind can detach their listeners after nulling the fields. The constructor must
 * run on the UI thread before any handler or field is used, and unbind may be called once.
 */
package com.pelsavio.billingsecurity.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.pelsavio.tmmspersonal.apac.R;

public class PayGuardLaunchingActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; clearing it guards against a second unbind.
     */
    private PayGuardLaunchingActivity target;

    /**
     * Held only so that unbind can remove the listeners from these views.
     */
    private View switchNetView;
    private View openDespiteView;
    private View closeView;

    /**
     * source must already hold the inflated layout, since every id is searched for under it at
     * once.
     */
    @UiThread
    public PayGuardLaunchingActivity_ViewBinding(PayGuardLaunchingActivity target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field when the id is missing from source or
        // the view has another class, so a layout change surfaces here rather than as a later
        // null.
        target.animationViewScan = Utils.findRequiredViewAsType(source, R.id.animation_view_scan, "field 'animationViewScan'", LottieAnimationView.class);
        target.tvStatusFix = Utils.findRequiredViewAsType(source, R.id.tv_status_fix, "field 'tvStatusFix'", TextView.class);
        target.tvWifiScan = Utils.findRequiredViewAsType(source, R.id.tv_wifi_scan, "field 'tvWifiScan'", TextView.class);
        target.progressbarWifiScan = Utils.findRequiredViewAsType(source, R.id.progressbar_wifi_scan, "field 'progressbarWifiScan'", ProgressBar.class);
        target.ivWifi = Utils.findRequiredViewAsType(source, R.id.iv_wifi, "field 'ivWifi'", ImageView.class);
        target.tvWifiIssues = Utils.findRequiredViewAsType(source, R.id.tv_wifi_issues, "field 'tvWifiIssues'", TextView.class);
        target.llWifiStatus = Utils.findRequiredViewAsType(source, R.id.ll_wifi_status, "field 'llWifiStatus'", LinearLayout.class);
        target.rlDeviceScanResult = Utils.findRequiredViewAsType(source, R.id.rl_device_scan_result, "field 'rlDeviceScanResult'", RelativeLayout.class);
        target.tvDeviceScan = Utils.findRequiredViewAsType(source, R.id.tv_device_scan, "field 'tvDeviceScan'", TextView.class);
        target.progressbarDeviceScan = Utils.findRequiredViewAsType(source, R.id.progressbar_device_scan, "field 'progressbarDeviceScan'", ProgressBar.class);
        target.ivDeviceStatus = Utils.findRequiredViewAsType(source, R.id.iv_device_status, "field 'ivDeviceStatus'", ImageView.class);
        target.tvDeviceScanIssuesNum = Utils.findRequiredViewAsType(source, R.id.tv_device_scan_issues_num, "field 'tvDeviceScanIssuesNum'", TextView.class);
        target.llDeviceStatus = Utils.findRequiredViewAsType(source, R.id.ll_device_status, "field 'llDeviceStatus'", LinearLayout.class);
        target.rlSystemScanResult = Utils.findRequiredViewAsType(source, R.id.rl_system_scan_result, "field 'rlSystemScanResult'", RelativeLayout.class);
        target.tvRiskScan = Utils.findRequiredViewAsType(source, R.id.tv_risk_scan, "field 'tvRiskScan'", TextView.class);
        target.progressbarRiskScan = Utils.findRequiredViewAsType(source, R.id.progressbar_risk_scan, "field 'progressbarRiskScan'", ProgressBar.class);
        target.ivRisk = Utils.findRequiredViewAsType(source, R.id.iv_risk, "field 'ivRisk'", ImageView.class);
        target.tvRiskScanIssues = Utils.findRequiredViewAsType(source, R.id.tv_risk_scan_issues, "field 'tvRiskScanIssues'", TextView.class);
        target.llRiskStatus = Utils.findRequiredViewAsType(source, R.id.ll_risk_status, "field 'llRiskStatus'", LinearLayout.class);
        target.rlSecurityScanResult = Utils.findRequiredViewAsType(source, R.id.rl_security_scan_result, "field 'rlSecurityScanResult'", RelativeLayout.class);
        target.llDeviceScanCard = Utils.findRequiredViewAsType(source, R.id.ll_device_scan_card, "field 'llDeviceScanCard'", LinearLayout.class);
        target.tvResultTitle = Utils.findRequiredViewAsType(source, R.id.tv_result_title, "field 'tvResultTitle'", TextView.class);
        target.tvResultDesc = Utils.findRequiredViewAsType(source, R.id.tv_result_desc, "field 'tvResultDesc'", TextView.class);

        // Views that carry both a field and a click handler are found untyped first and then cast
        // for the field, so the same view object receives the listener.
        View btnSwitchNetView = Utils.findRequiredView(source, R.id.btn_switch_net, "field 'btnSwitchNet' and method 'onBtnSwitchNetClicked'");
        target.btnSwitchNet = Utils.castView(btnSwitchNetView, R.id.btn_switch_net, "field 'btnSwitchNet'", Button.class);
        switchNetView = btnSwitchNetView;
        // The debouncing listener ignores a second click that arrives before it resets, so a
        // double tap runs the handler once.
        btnSwitchNetView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnSwitchNetClicked();
            }
        });

        View btnOpenDespiteView = Utils.findRequiredView(source, R.id.btn_open_despite, "field 'btnOpenDespite' and method 'onBtnOpenDespiteClicked'");
        // The open-anyway button follows the same sequence as the switch-net button: find, cast,
        // remember, then listen.
        target.btnOpenDespite = Utils.castView(btnOpenDespiteView, R.id.btn_open_despite, "field 'btnOpenDespite'", Button.class);
        openDespiteView = btnOpenDespiteView;
        btnOpenDespiteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnOpenDespiteClicked();
            }
        });

        // The remaining typed lookups are independent of one another and of the button bindings
        // above, so their order does not matter.
        target.animationViewResult = Utils.findRequiredViewAsType(source, R.id.animation_view_result, "field 'animationViewResult'", LottieAnimationView.class);
        target.appIconYellow = Utils.findRequiredViewAsType(source, R.id.app_icon_yellow, "field 'appIconYellow'", ImageView.class);
        target.frStatusScan = Utils.findRequiredViewAsType(source, R.id.fr_status_scan, "field 'frStatusScan'", FrameLayout.class);
        target.frStatusResult = Utils.findRequiredViewAsType(source, R.id.fr_status_result, "field 'frStatusResult'", FrameLayout.class);
        target.scanIcon = Utils.findRequiredViewAsType(source, R.id.scan_icon, "field 'scanIcon'", ImageView.class);
        target.resultIcon = Utils.findRequiredViewAsType(source, R.id.result_icon, "field 'resultIcon'", ImageView.class);
        target.llCheckingCard = Utils.findRequiredViewAsType(source, R.id.ll_checking_card, "field 'llCheckingCard'", LinearLayout.class);
        target.llResultCard = Utils.findRequiredViewAsType(source, R.id.ll_result_card, "field 'llResultCard'", RelativeLayout.class);
        target.appIcon = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'appIcon'", ImageView.class);

        // The close text has a handler but no field, so it is looked up without a cast and its
        // listener calls onViewClicked.
        View closeViewSource = Utils.findRequiredView(source, R.id.tv_close, "method 'onViewClicked'");
        closeView = closeViewSource;
        closeViewSource.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Forwards to the activity's close handler, which finishes the activity.
                target.onViewClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Nulls the fields so the activity no longer holds the views, then detaches the three
        // listeners. The stored views must still be set at that point, and they are nulled only in
        // this method.
        PayGuardLaunchingActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.animationViewScan = null;
        target.tvStatusFix = null;

        target.tvWifiScan = null;
        target.progressbarWifiScan = null;
        target.ivWifi = null;
        target.tvWifiIssues = null;
        target.llWifiStatus = null;

        target.rlDeviceScanResult = null;
        target.tvDeviceScan = null;
        target.progressbarDeviceScan = null;
        target.ivDeviceStatus = null;
        target.tvDeviceScanIssuesNum = null;
        target.llDeviceStatus = null;

        target.rlSystemScanResult = null;
        target.tvRiskScan = null;
        target.progressbarRiskScan = null;
        target.ivRisk = null;
        target.tvRiskScanIssues = null;
        target.llRiskStatus = null;
        target.rlSecurityScanResult = null;
        target.llDeviceScanCard = null;
        target.tvResultTitle = null;
        target.tvResultDesc = null;
        target.btnSwitchNet = null;
        target.btnOpenDespite = null;
        target.animationViewResult = null;
        target.appIconYellow = null;
        target.frStatusScan = null;
        target.frStatusResult = null;
        target.scanIcon = null;
        target.resultIcon = null;
        target.llCheckingCard = null;
        target.llResultCard = null;
        target.appIcon = null;

        // Clearing the listeners releases the activity that the anonymous listeners captured from
        // the constructor parameter.
        switchNetView.setOnClickListener(null);
        switchNetView = null;
        openDespiteView.setOnClickListener(null);
        openDespiteView = null;
        closeView.setOnClickListener(null);
        closeView = null;
    }
}
