/*
 * Binds the activity's two divider images, scroll view and close button by resource id, and
 * forwards close-button clicks to onViewClicked through a debouncing listener. unbind clears these
 * references once and detaches the click listener.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class PremiumFeaturesPurchaseActivity_ViewBinding implements Unbinder {
  private PremiumFeaturesPurchaseActivity target;

  /**
   * Kept so unbind can remove the click listener from the same view.
   */
  private View closeButtonView;

  @UiThread
  public PremiumFeaturesPurchaseActivity_ViewBinding(PremiumFeaturesPurchaseActivity target,
      View source) {
    this.target = target;

    target.upScrollDivider = Utils.findRequiredViewAsType(source, R.id.up_scroll_divider, "field 'upScrollDivider'", ImageView.class);
    target.downScrollDivider = Utils.findRequiredViewAsType(source, R.id.down_scroll_divider, "field 'downScrollDivider'", ImageView.class);
    target.scrollContent = Utils.findRequiredViewAsType(source, R.id.scroll_content, "field 'scrollContent'", ScrollView.class);
    // A missing view throws, and the text names the field and method that needed it.
    View closeButton = Utils.findRequiredView(source, R.id.closeButton, "field 'closeButton' and method 'onViewClicked'");
    target.closeButton = Utils.castView(closeButton, R.id.closeButton, "field 'closeButton'", ImageButton.class);
    closeButtonView = closeButton;
    closeButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PremiumFeaturesPurchaseActivity target = this.target;
    // Calling unbind twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.upScrollDivider = null;
    target.downScrollDivider = null;
    target.scrollContent = null;
    target.closeButton = null;

    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
