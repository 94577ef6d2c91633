/*
 * Binds views from FeatureDemoActivity's layout into its fields and click handlers, then undoes
 * that binding in unbind. The constructor looks up each required view, casts it to its field type,
 * and attaches debounced listeners to the link text and the activate button. Those two views are
 * kept in fields so unbind can detach their listeners. unbind clears the activity's fields and may
 * run only once; a second call throws.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class FeatureDemoActivity_ViewBinding implements Unbinder {
    /**
     * The binder holds this until unbind, which sets it to null to mark the bindings as cleared.
     */
    private FeatureDemoActivity target;

    /**
     * This view is kept only so unbind can remove its click listener.
     */
    private View viewFeatureDemoLink;

    private View viewActivateNow;

    @UiThread
    public FeatureDemoActivity_ViewBinding(final FeatureDemoActivity target, View source) {
        this.target = target;

        View view;
        // If the id is missing from the layout, findRequiredView throws an exception. The quoted
        // text names the field and method so that error says which binding failed.
        view = Utils.findRequiredView(source, R.id.tv_feature_demo_link, "field 'mFeatureDemoLink' and method 'onOpenUrl'");
        target.mFeatureDemoLink = Utils.castView(view, R.id.tv_feature_demo_link, "field 'mFeatureDemoLink'", TextView.class);
        viewFeatureDemoLink = view;
        // The debouncing listener collapses rapid repeated taps into a single onOpenUrl call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onOpenUrl();
            }
        });
        target.mOpenUrl = Utils.findRequiredViewAsType(source, R.id.img_open_url, "field 'mOpenUrl'", ImageView.class);
        target.mExpiredLayout = Utils.findRequiredViewAsType(source, R.id.ll_license_expired, "field 'mExpiredLayout'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_activate_now, "field 'btnActivateNow' and method 'onActivateLicense'");
        target.btnActivateNow = Utils.castView(view, R.id.btn_activate_now, "field 'btnActivateNow'", Button.class);
        viewActivateNow = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onActivateLicense();
            }
        });
        target.tvActivateDesc = Utils.findRequiredViewAsType(source, R.id.tv_feature_demo_license_desc, "field 'tvActivateDesc'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        FeatureDemoActivity target = this.target;
        // A second unbind throws, because the first call already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mFeatureDemoLink = null;
        target.mOpenUrl = null;
        target.mExpiredLayout = null;
        target.btnActivateNow = null;
        target.tvActivateDesc = null;

        // The listeners are anonymous classes that capture target, so clearing them keeps the
        // views from holding the activity after unbind.
        viewFeatureDemoLink.setOnClickListener(null);
        viewFeatureDemoLink = null;
        viewActivateNow.setOnClickListener(null);
        viewActivateNow = null;
    }
}
