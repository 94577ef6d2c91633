/*
 * Connects a TrustWifiActivity to its layout. The constructor looks up each required view by id,
 * stores the typed ones in the activity's fields, and attaches click listeners that call the
 * activity's handler methods. The clickable views are also kept here so unbind can detach their
 * listeners and clear every reference. unbind works once, and a second call throws.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class TrustWifiActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which also serves as the mark that the bindings were cleared.
     */
    private TrustWifiActivity target;

    /**
     * These four views are kept only so unbind can detach their listeners. btn_open and btn_close
     * have no activity field, so these are the only references held to them.
     */
    private View tvPwpDownloadView;
    private View ivPwpCloseView;
    private View btnOpenView;
    private View btnCloseView;

    @UiThread
    public TrustWifiActivity_ViewBinding(TrustWifiActivity target, View source) {
        this.target = target;
        View view;
        // findRequiredView fails with this description if the id is absent from the layout, naming
        // the field and the method that needed it.
        view = Utils.findRequiredView(source, R.id.tv_pwp_download, "field 'tvPwpDownload' and method 'downloadPwp'");
        target.tvPwpDownload = Utils.castView(
                view, R.id.tv_pwp_download, "field 'tvPwpDownload'", TextView.class);
        tvPwpDownloadView = view;
        // The debouncing listener filters out rapid repeated clicks, so a double tap runs
        // downloadPwp only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.downloadPwp();
            }
        });
        // message and rlPwpPromotion have no click handlers, so each is looked up and cast in a
        // single call.
        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
        target.rlPwpPromotion = Utils.findRequiredViewAsType(source, R.id.rl_pwp_promotion, "field 'rlPwpPromotion'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_pwp_close, "field 'ivPwpClose' and method 'closePwpPromotion'");
        target.ivPwpClose = Utils.castView(view, R.id.iv_pwp_close, "field 'ivPwpClose'", ImageView.class);
        ivPwpCloseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.closePwpPromotion();
            }
        });
        // This button gets only a listener, with no field on the activity.
        view = Utils.findRequiredView(source, R.id.btn_open, "method 'trustThisWifi'");
        btnOpenView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.trustThisWifi();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'cancel'");
        btnCloseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // A local copy is taken before the field is nulled, so the activity's fields can still be
        // cleared through it.
        final TrustWifiActivity target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvPwpDownload = null;
        target.message = null;
        target.rlPwpPromotion = null;
        target.ivPwpClose = null;

        // Removing the listeners stops the views from calling into the activity after unbinding.
        tvPwpDownloadView.setOnClickListener(null);
        tvPwpDownloadView = null;

        ivPwpCloseView.setOnClickListener(null);
        ivPwpCloseView = null;

        btnOpenView.setOnClickListener(null);
        btnOpenView = null;

        btnCloseView.setOnClickListener(null);
        btnCloseView = null;
    }
}
