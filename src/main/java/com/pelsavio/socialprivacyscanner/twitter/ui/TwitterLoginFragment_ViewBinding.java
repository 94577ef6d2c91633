/*
 * Binds the four view fields of the login fragment from the inflated root by resource id, and
 * `unbind` nulls them again. `ButterKnife.bind` creates this binding in `onCreateView`, and
 * `onDestroyView` releases it.
 */
package com.pelsavio.socialprivacyscanner.twitter.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class TwitterLoginFragment_ViewBinding implements Unbinder {
    private TwitterLoginFragment target;

    @UiThread
    public TwitterLoginFragment_ViewBinding(TwitterLoginFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, so the layout must
        // contain all four views.
        target.mRlSignIn = Utils.findRequiredViewAsType(source, R.id.btnSignIn, "field 'mRlSignIn'", RelativeLayout.class);
        target.mIntroTv = Utils.findRequiredViewAsType(source, R.id.intro_check, "field 'mIntroTv'", TextView.class);
        target.mSignInTv = Utils.findRequiredViewAsType(source, R.id.fb_sigin_txt, "field 'mSignInTv'", TextView.class);
        target.mTvPromise = Utils.findRequiredViewAsType(source, R.id.promise_txt, "field 'mTvPromise'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TwitterLoginFragment target = this.target;
        // Clearing `target` makes a second `unbind` call throw instead of silently repeating.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRlSignIn = null;
        target.mIntroTv = null;
        target.mSignInTv = null;
        target.mTvPromise = null;
    }
}
