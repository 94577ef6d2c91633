/*
 * Connects WtpWifiCheckerActivity's annotated fields and click handlers to the views of a given
 * layout. The constructor looks up each required view by id and assigns it to its field. It also
 * routes clicks on perm_alert_bar and ll_trusted_list to clickActionBar and openTrustList. unbind
 * reverses all of this.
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
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;

public class WtpWifiCheckerActivity_ViewBinding implements Unbinder {
  private WtpWifiCheckerActivity target;

  private View permAlertBarView;

  private View trustedListView;

  @UiThread
  public WtpWifiCheckerActivity_ViewBinding(WtpWifiCheckerActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an exception naming the field when the id is absent or of the wrong
    // type, so a layout change shows up at bind time.
    target.mWifiCheckerStatus = Utils.findRequiredViewAsType(source, R.id.rl_wifi_checker_status, "field 'mWifiCheckerStatus'", RelativeLayout.class);
    target.mWifiStatusIcon = Utils.findRequiredViewAsType(source, R.id.iv_wifi_status_icon, "field 'mWifiStatusIcon'", ImageView.class);
    target.mWifiStatusDesc = Utils.findRequiredViewAsType(source, R.id.tv_wifi_status_txt, "field 'mWifiStatusDesc'", TextView.class);
    target.mTrustedDesc = Utils.findRequiredViewAsType(source, R.id.tv_trusted_desc, "field 'mTrustedDesc'", TextView.class);
    target.mWifiCheckerSwitcher = Utils.findRequiredViewAsType(source, R.id.wifi_checker_switcher, "field 'mWifiCheckerSwitcher'", Switcher.class);
    // perm_alert_bar serves as both a field and a click target; the view is kept so unbind can
    // remove its listener.
    view = Utils.findRequiredView(source, R.id.perm_alert_bar, "field 'mPermAlertBar' and method 'clickActionBar'");
    target.mPermAlertBar = Utils.castView(view, R.id.perm_alert_bar, "field 'mPermAlertBar'", RelativeLayout.class);
    permAlertBarView = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double tap
    // runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickActionBar();
      }
    });
    target.mAlertMsg = Utils.findRequiredViewAsType(source, R.id.alert_msg, "field 'mAlertMsg'", TextView.class);
    // ll_trusted_list has no field, only a click handler, so the view is kept just for unbind.
    view = Utils.findRequiredView(source, R.id.ll_trusted_list, "method 'openTrustList'");
    trustedListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openTrustList();
      }
    });
  }

  /**
   * Nulling target first makes a second call throw IllegalStateException; the fields and listeners
   * are then cleared so nothing keeps references to the activity or its views.
   */
  @Override
  @CallSuper
  public void unbind() {
    WtpWifiCheckerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWifiCheckerStatus = null;
    target.mWifiStatusIcon = null;
    target.mWifiStatusDesc = null;
    target.mTrustedDesc = null;
    target.mWifiCheckerSwitcher = null;
    target.mPermAlertBar = null;
    target.mAlertMsg = null;

    permAlertBarView.setOnClickListener(null);
    permAlertBarView = null;

    trustedListView.setOnClickListener(null);
    trustedListView = null;
  }
}
