/*
 * Connects a PrivacyResultFragment's view fields to the views in its inflated layout and releases
 * them again. The constructor looks up each view by resource id under the given root and stores it
 * in the matching field. unbind clears those fields and the stored target, so the fragment no
 * longer holds the view tree. The constructor needs the layout to exist already, and unbind may
 * run only once, since a second call throws.
 */
package com.pelsavio.socialprivacyscanner;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class PrivacyResultFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled. unbind sets this to null, which is how a repeated unbind is
   * detected.
   */
  private PrivacyResultFragment target;

  @UiThread
  public PrivacyResultFragment_ViewBinding(PrivacyResultFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is absent under source or the
    // view is not of the given class, so a layout change that drops or retypes one of these views
    // breaks binding at once. Several ids differ from their field names: for example, rl_check
    // fills mRlScan and tv_expire_in_days fills mTvHintFirst.
    target.mRlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'mRlRoot'", RelativeLayout.class);
    target.mRlScan = Utils.findRequiredViewAsType(source, R.id.rl_check, "field 'mRlScan'", RelativeLayout.class);
    target.mRlPrivacy = Utils.findRequiredViewAsType(source, R.id.rl_privacy, "field 'mRlPrivacy'", RelativeLayout.class);
    target.mRlResultsBg = Utils.findRequiredViewAsType(source, R.id.rl_results_bg, "field 'mRlResultsBg'", RelativeLayout.class);
    target.mRlResultList = Utils.findRequiredViewAsType(source, R.id.rl_result_list, "field 'mRlResultList'", RelativeLayout.class);
    target.mLlHint = Utils.findRequiredViewAsType(source, R.id.ll_hint, "field 'mLlHint'", LinearLayout.class);
    target.mImgCheckDots = Utils.findRequiredViewAsType(source, R.id.img_loading_dots, "field 'mImgCheckDots'", ImageView.class);
    target.mImgSignOut = Utils.findRequiredViewAsType(source, R.id.img_sign_out, "field 'mImgSignOut'", ImageView.class);
    target.mImgState = Utils.findRequiredViewAsType(source, R.id.img_bg_status, "field 'mImgState'", ImageView.class);
    target.mImgNoIssue = Utils.findRequiredViewAsType(source, R.id.img_no_issue, "field 'mImgNoIssue'", ImageView.class);
    target.mImgUpArrow = Utils.findRequiredViewAsType(source, R.id.img_arrow_up, "field 'mImgUpArrow'", ImageView.class);
    target.mImgDownArrow = Utils.findRequiredViewAsType(source, R.id.img_arrow_down, "field 'mImgDownArrow'", ImageView.class);
    target.mImgTipClose = Utils.findRequiredViewAsType(source, R.id.tip_close, "field 'mImgTipClose'", ImageView.class);
    target.mTvHintFirst = Utils.findRequiredViewAsType(source, R.id.tv_expire_in_days, "field 'mTvHintFirst'", TextView.class);
    target.mTvHintSecond = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'mTvHintSecond'", TextView.class);
    target.mTvPrivacyCount = Utils.findRequiredViewAsType(source, R.id.tv_privacy_count, "field 'mTvPrivacyCount'", TextView.class);
    target.mTvNoIssue = Utils.findRequiredViewAsType(source, R.id.tv_no_issue, "field 'mTvNoIssue'", TextView.class);
    target.mTvScanTitle = Utils.findRequiredViewAsType(source, R.id.tv_scan_title, "field 'mTvScanTitle'", TextView.class);
    // The field is typed as AppCompatTextView, so the layout must hold that class or a subclass at
    // this id.
    target.mTvScanState = Utils.findRequiredViewAsType(source, R.id.tv_scan_state, "field 'mTvScanState'", AppCompatTextView.class);
    // Bound as a plain View with no type check, so any view class at this id is accepted.
    target.mChkBg = Utils.findRequiredView(source, R.id.view_check, "field 'mChkBg'");
    target.mPrivacyList = Utils.findRequiredViewAsType(source, R.id.privacy_result_list, "field 'mPrivacyList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read and cleared before the fields are nulled, so a second call hits the null
    // check and throws rather than repeating the work.
    PrivacyResultFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here. A field added to one list must be added
    // to the other, or the fragment keeps a reference to the old view.
    target.mRlRoot = null;
    target.mRlScan = null;
    target.mRlPrivacy = null;
    target.mRlResultsBg = null;
    target.mRlResultList = null;
    target.mLlHint = null;
    target.mImgCheckDots = null;
    target.mImgSignOut = null;
    target.mImgState = null;
    target.mImgNoIssue = null;
    target.mImgUpArrow = null;
    target.mImgDownArrow = null;
    target.mImgTipClose = null;
    target.mTvHintFirst = null;
    target.mTvHintSecond = null;
    target.mTvPrivacyCount = null;
    target.mTvNoIssue = null;
    target.mTvScanTitle = null;
    target.mTvScanState = null;
    target.mChkBg = null;
    target.mPrivacyList = null;
  }
}
