/*
 * Binds the fragment's sign-in layout and promise text to their ids when constructed, and sets
 * both fields to null on unbind, which the fragment calls from onDestroyView.
 */
package com.pelsavio.socialprivacyscanner.facebook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class FacebookLoginFragment_ViewBinding implements Unbinder {
    private FacebookLoginFragment target;

    @UiThread
    public FacebookLoginFragment_ViewBinding(FacebookLoginFragment target, View source) {
        this.target = target;

        // Uses ButterKnife's required lookup, which fails at bind time if the id is missing or the
        // view has a different type.
        target.mRlSignIn = Utils.findRequiredViewAsType(source, R.id.btnSignIn, "field 'mRlSignIn'", RelativeLayout.class);
        target.mTvPromise = Utils.findRequiredViewAsType(source, R.id.promise_txt, "field 'mTvPromise'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FacebookLoginFragment target = this.target;
        // The target is cleared on the first unbind, so a second call throws instead of silently
        // nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRlSignIn = null;
        target.mTvPromise = null;
    }
}
