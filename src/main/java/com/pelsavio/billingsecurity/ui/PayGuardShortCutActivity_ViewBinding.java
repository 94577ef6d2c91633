/*
 * Connects PayGuardShortCutActivity's annotated fields and click handlers to its layout. The
 * constructor looks up each required view by id, stores it in the target's field and attaches
 * debounced click listeners that call the activity's onViewClicked methods. It keeps the clickable
 * views so that unbind can detach them. unbind clears every field and listener and may succeed
 * only once.
 */
package com.pelsavio.billingsecurity.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class PayGuardShortCutActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second call finds null and throws.
   */
  private PayGuardShortCutActivity target;

  /**
   * The three views with listeners are kept here so that unbind can remove those listeners without
   * looking the views up again.
   */
  private View tipMenuView;

  private View btnBuyActivateView;

  private View remindLaterView;

  @UiThread
  public PayGuardShortCutActivity_ViewBinding(final PayGuardShortCutActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView and findRequiredViewAsType fail with an exception naming the quoted field
    // when the id is missing or the type does not match. A layout mismatch therefore shows up as
    // soon as binding runs.
    target.mSettingsContainer = Utils.findRequiredViewAsType(source, R.id.fl_settings_frag, "field 'mSettingsContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.tip_menu, "field 'tipMenu' and method 'onViewClicked'");
    target.tipMenu = Utils.castView(view, R.id.tip_menu, "field 'tipMenu'", ImageView.class);
    tipMenuView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession. The menu icon
    // calls the no-argument onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
    target.homeIcon = Utils.findRequiredViewAsType(source, R.id.img_exclamation, "field 'homeIcon'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_shortcut_title, "field 'mTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_buy_activate, "field 'btnBuyActivate' and method 'onViewClicked'");
    target.btnBuyActivate = Utils.castView(view, R.id.btn_buy_activate, "field 'btnBuyActivate'", Button.class);
    btnBuyActivateView = view;
    // Both this button and the remind-later text call onViewClicked(View), which branches on the
    // clicked view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.textView_remind_later, "field 'textViewRemindLater' and method 'onViewClicked'");
    target.textViewRemindLater = Utils.castView(view, R.id.textView_remind_later, "field 'textViewRemindLater'", TextView.class);
    remindLaterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.llShortcutExpired = Utils.findRequiredViewAsType(source, R.id.ll_shortcut_expired, "field 'llShortcutExpired'", RelativeLayout.class);
    target.llStatusView = Utils.findRequiredViewAsType(source, R.id.ll_status_view, "field 'llStatusView'", LinearLayout.class);
    target.textViewExpiredDesc = Utils.findRequiredViewAsType(source, R.id.textView_expired_desc, "field 'textViewExpiredDesc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PayGuardShortCutActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the check above rejects a repeated call.
    this.target = null;

    target.mSettingsContainer = null;
    target.tipMenu = null;
    target.homeIcon = null;
    target.mTitle = null;
    target.btnBuyActivate = null;
    target.textViewRemindLater = null;
    target.llShortcutExpired = null;
    target.llStatusView = null;
    target.textViewExpiredDesc = null;

    // Removing the listeners stops later clicks from calling into an activity whose fields are now
    // null.
    tipMenuView.setOnClickListener(null);
    tipMenuView = null;
    btnBuyActivateView.setOnClickListener(null);
    btnBuyActivateView = null;
    remindLaterView.setOnClickListener(null);
    remindLaterView = null;
  }
}
