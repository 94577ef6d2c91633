/*
 * Binds AboutPageActivity's views. The constructor looks up the required data-notice and logo
 * views in source, stores them in the activity's fields, and routes data-notice clicks through a
 * debouncing listener to onViewClicked. unbind reverses this by clearing both fields and the
 * listener. It may run only once, because a second call finds target already null and throws
 * IllegalStateException.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class AboutPageActivity_ViewBinding implements Unbinder {
    private AboutPageActivity target;

    private View dataNoticeView;

    @UiThread
    public AboutPageActivity_ViewBinding(final AboutPageActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.tv_open_data_notice, "field 'tvOpenDataNotice' and method 'onViewClicked'");
        target.tvOpenDataNotice = Utils.castView(view, R.id.tv_open_data_notice, "field 'tvOpenDataNotice'", TextView.class);
        // Kept so unbind can remove the click listener from this same view after the activity's
        // fields are cleared.
        dataNoticeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        target.imgLogo = Utils.findRequiredViewAsType(source, R.id.ico_tm_logo, "field 'imgLogo'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AboutPageActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvOpenDataNotice = null;
        target.imgLogo = null;

        dataNoticeView.setOnClickListener(null);
        dataNoticeView = null;
    }
}
