/*
 * Binds the views of the ExtendProtection screen into that screen's fields and wires two of them
 * to its click handlers. The constructor looks up each view by id in the given root view. Butter
 * Knife's Utils raises an error that names the field when a view is missing or has the wrong type.
 * unbind() reverses this by nulling the fields and detaching both click listeners, and it may run
 * only once per binding.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class ExtendProtection_ViewBinding implements Unbinder {
  /**
   * Holds the screen being bound so that unbind() can clear its fields; set to null once unbind()
   * has run, which marks the binding as cleared.
   */
  private ExtendProtection target;

  /**
   * Kept apart from target.tvMoreOption so unbind() can still reach the view to remove its
   * listener after the target's fields are nulled.
   */
  private View moreOptionView;

  private View learnMoreLdpView;

  @UiThread
  public ExtendProtection_ViewBinding(ExtendProtection target, View source) {
    this.target = target;

    View view;
    target.iapNotSupportDes = Utils.findRequiredViewAsType(source, R.id.iap_not_support_des, "field 'iapNotSupportDes'", TextView.class);
    target.tvBuyRenew = Utils.findRequiredViewAsType(source, R.id.tv_buy_renew, "field 'tvBuyRenew'", TextView.class);
    target.rlBuyRenew = Utils.findRequiredViewAsType(source, R.id.rl_buy_renew, "field 'rlBuyRenew'", RelativeLayout.class);
    target.rlEnterAc = Utils.findRequiredViewAsType(source, R.id.rl_enter_ac, "field 'rlEnterAc'", RelativeLayout.class);
    target.rlSignIn = Utils.findRequiredViewAsType(source, R.id.rl_sign_in, "field 'rlSignIn'", RelativeLayout.class);
    // A single lookup serves both the field and the click handler; the cast happens in a second
    // step so a type mismatch is reported against the field.
    view = Utils.findRequiredView(source, R.id.tv_more_option, "field 'tvMoreOption' and method 'onViewClicked'");
    target.tvMoreOption = Utils.castView(view, R.id.tv_more_option, "field 'tvMoreOption'", TextView.class);
    moreOptionView = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, so one tap
    // leads to a single onViewClicked() call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.circleFeature = Utils.findRequiredViewAsType(source, R.id.circle_feature, "field 'circleFeature'", CustomViewPager.class);
    target.buyActivateScrollview = Utils.findRequiredViewAsType(source, R.id.buy_activate_scrollview, "field 'buyActivateScrollview'", ScrollView.class);
    target.ivBuyActivateScrollShadow = Utils.findRequiredViewAsType(source, R.id.iv_buy_activate_scroll_shadow, "field 'ivBuyActivateScrollShadow'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_learn_more_ldp, "field 'tvLearnMoreLdp' and method 'onViewLearnMoreClicked'");
    target.tvLearnMoreLdp = Utils.castView(view, R.id.tv_learn_more_ldp, "field 'tvLearnMoreLdp'", TextView.class);
    learnMoreLdpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewLearnMoreClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ExtendProtection target = this.target;
    // A second call to unbind() fails here instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are touched so the check above catches any later call.
    this.target = null;

    target.iapNotSupportDes = null;
    target.tvBuyRenew = null;
    target.rlBuyRenew = null;
    target.rlEnterAc = null;
    target.rlSignIn = null;
    target.tvMoreOption = null;
    target.circleFeature = null;
    target.buyActivateScrollview = null;
    target.ivBuyActivateScrollShadow = null;
    target.tvLearnMoreLdp = null;

    // The listeners are removed through the saved views because the target's own fields were
    // nulled just above.
    moreOptionView.setOnClickListener(null);
    moreOptionView = null;
    learnMoreLdpView.setOnClickListener(null);
    learnMoreLdpView = null;
  }
}
