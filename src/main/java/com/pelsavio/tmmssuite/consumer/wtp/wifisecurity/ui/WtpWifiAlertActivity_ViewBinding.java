/*
 * Connects the views of WtpWifiAlertActivity's layout to the activity's fields and connects its
 * two buttons to their click methods. The constructor stores the text view, both buttons and the
 * dialog container on target, and keeps each button here so that unbind can remove its listener.
 * unbind clears all of this and throws if it is called a second time.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class WtpWifiAlertActivity_ViewBinding implements Unbinder {
    /**
     * Activity that receives the views. unbind clears it, and a null here means the binding was
     * already released.
     */
    private WtpWifiAlertActivity target;

    /**
     * Hold the two buttons so their listeners can be removed in unbind; the activity fields are
     * cleared separately.
     */
    private View viewOpen;
    private View viewClose;

    @UiThread
    public WtpWifiAlertActivity_ViewBinding(final WtpWifiAlertActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when txt_name is missing or is not a TextView, so a broken
        // layout fails while the alert is created.
        target.txtName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'txtName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_open, "field 'btnOpen' and method 'openWifiScanResult'");
        target.btnOpen = Utils.castView(view, R.id.btn_open, "field 'btnOpen'", Button.class);
        viewOpen = view;
        // The debouncing listener drops a second tap that arrives before the first has been
        // handled, so openWifiScanResult does not launch two result screens.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.openWifiScanResult();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_close, "field 'btnClose' and method 'closeAlertDialog'");
        target.btnClose = Utils.castView(view, R.id.btn_close, "field 'btnClose'", Button.class);
        viewClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.closeAlertDialog();
            }
        });
        target.wifiAlertDialog = Utils.findRequiredViewAsType(source, R.id.wifi_alert_dialog, "field 'wifiAlertDialog'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        WtpWifiAlertActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.txtName = null;
        target.btnOpen = null;
        target.btnClose = null;
        target.wifiAlertDialog = null;

        // The anonymous listeners capture target, so removing them lets the activity be released
        // even if the buttons outlive it.
        viewOpen.setOnClickListener(null);
        viewOpen = null;
        viewClose.setOnClickListener(null);
        viewClose = null;
    }
}
