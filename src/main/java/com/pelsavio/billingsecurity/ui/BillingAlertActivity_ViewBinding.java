/*
 * Wires BillingAlertActivity's annotated fields and click handlers to the views under a given
 * root. The constructor looks up each view by id, stores it in the target's field, and attaches
 * listeners that call onBtnOpenClicked, onBtnCloseClicked and onViewClicked. The clickable views
 * are kept here so unbind can detach their listeners after nulling the target's fields; unbind
 * works once and a second call throws.
 */
package com.pelsavio.billingsecurity.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class BillingAlertActivity_ViewBinding implements Unbinder {
    private BillingAlertActivity target;
    private View btnOpenView;
    private View btnCloseView;
    private View adwareLinkView;

    /**
     * findRequiredView and findRequiredViewAsType throw when an id is missing from the layout or
     * has another view type, so a layout change fails at bind time rather than as a later null;
     * the string names the field in that error.
     */
    @UiThread
    public BillingAlertActivity_ViewBinding(BillingAlertActivity target, View source) {
        this.target = target;

        target.tvWifiAlertTitle = Utils.findRequiredViewAsType(source, R.id.tv_wifi_alert_title, "field 'tvWifiAlertTitle'", TextView.class);
        target.imgIcon = Utils.findRequiredViewAsType(source, R.id.img_icon, "field 'imgIcon'", ImageView.class);
        target.txtName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'txtName'", TextView.class);

        View asdf = Utils.findRequiredView(source, R.id.btn_open, "field 'btnOpen' and method 'onBtnOpenClicked'");
        target.btnOpen = Utils.castView(asdf, R.id.btn_open, "field 'btnOpen'", Button.class);
        btnOpenView = asdf;
        // DebouncingOnClickListener drops further clicks until the main thread runs its next
        // posted task, so a fast double tap reaches the handler once.
        asdf.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnOpenClicked();
            }
        });

        View _view2 = Utils.findRequiredView(source, R.id.btn_close, "field 'btnClose' and method 'onBtnCloseClicked'");
        target.btnClose = Utils.castView(_view2, R.id.btn_close, "field 'btnClose'", Button.class);
        btnCloseView = _view2;
        _view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnCloseClicked();
            }
        });

        target.appName = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'appName'", TextView.class);

        View _view3 = Utils.findRequiredView(source, R.id.tv_adware_link, "field 'tvAdwareLink' and method 'onViewClicked'");
        target.tvAdwareLink = Utils.castView(_view3, R.id.tv_adware_link, "field 'tvAdwareLink'", TextView.class);
        adwareLinkView = _view3;
        _view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Clearing this.target first makes a repeated call hit the exception instead of working on
        // fields already nulled; removing the listeners drops the views' references to the
        // activity.
        BillingAlertActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.tvWifiAlertTitle = null;
            target.imgIcon = null;
            target.txtName = null;
            target.btnOpen = null;
            target.btnClose = null;
            target.appName = null;
            target.tvAdwareLink = null;

            btnOpenView.setOnClickListener(null);
            btnOpenView = null;

            btnCloseView.setOnClickListener(null);
            btnCloseView = null;

            adwareLinkView.setOnClickListener(null);
            adwareLinkView = null;

        }
    }
}
