/*
 * Binds PromotionActivity's five view fields from its layout and clears them to null in unbind. No
 * listeners are attached, so unbind only resets fields. It may run only once.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class PromotionActivity_ViewBinding implements Unbinder {
    private PromotionActivity target;

    @UiThread
    public PromotionActivity_ViewBinding(PromotionActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has a different type, and the quoted
        // text names the field in that error.
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
        target.mTvDesc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'mTvDesc'", TextView.class);
        target.mTvLearnMore = Utils.findRequiredViewAsType(source, R.id.tv_learn_more, "field 'mTvLearnMore'", TextView.class);
        target.mTvTake = Utils.findRequiredViewAsType(source, R.id.btn_take, "field 'mTvTake'", TextView.class);
        target.mImgPromotion = Utils.findRequiredViewAsType(source, R.id.img_promotion, "field 'mImgPromotion'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        PromotionActivity target = this.target;
        // A second unbind throws, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvTitle = null;
        target.mTvDesc = null;
        target.mTvLearnMore = null;
        target.mTvTake = null;
        target.mImgPromotion = null;
    }
}
