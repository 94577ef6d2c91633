/*
 * Connects PrivacyScannerMainEntry's tab layout and pager fields to views in its window and clears
 * them on unbind, which throws if called twice.
 */
package com.pelsavio.socialprivacyscanner;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class PrivacyScannerMainEntry_ViewBinding implements Unbinder {
  private PrivacyScannerMainEntry target;

  @UiThread
  public PrivacyScannerMainEntry_ViewBinding(PrivacyScannerMainEntry target) {
    // With no root given, lookup starts from the window's decor view, so the activity's content
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PrivacyScannerMainEntry_ViewBinding(PrivacyScannerMainEntry target, View source) {
    this.target = target;

    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.privacy_tab, "field 'mTabLayout'", TabLayout.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.privacy_scanner_pager, "field 'mPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrivacyScannerMainEntry target = this.target;
    // Clearing the target first makes a second unbind fail here instead of nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabLayout = null;
    target.mPager = null;
  }
}
