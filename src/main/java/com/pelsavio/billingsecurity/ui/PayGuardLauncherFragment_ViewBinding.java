/*
 * Binds five views from a fragment's inflated layout to the fragment's fields by resource id, and
 * later releases them. The constructor fills the fields in one pass, and unbind may then run once,
 * since a second call throws.
 */
package com.pelsavio.billingsecurity.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class PayGuardLauncherFragment_ViewBinding implements Unbinder {
    private PayGuardLauncherFragment target;

    @UiThread
    public PayGuardLauncherFragment_ViewBinding(PayGuardLauncherFragment target, View source) {
        this.target = target;
        // Each lookup fails if the id is absent from source or the view has another class; the
        // quoted string names the field in that error.
        target.launcherRoot = Utils.findRequiredViewAsType(source, R.id.payguard_launcher_root, "field 'launcherRoot'", FrameLayout.class);
        target.addApp = Utils.findRequiredViewAsType(source, R.id.img_payguard_add, "field 'addApp'", ImageView.class);
        target.idLauncherDesc = Utils.findRequiredViewAsType(source, R.id.id_launcher_desc, "field 'idLauncherDesc'", TextView.class);
        target.scrollLauncherContent = Utils.findRequiredViewAsType(source, R.id.scroll_launcher_content, "field 'scrollLauncherContent'", ScrollView.class);
        target.rlEmptyLauncher = Utils.findRequiredViewAsType(source, R.id.rl_empty_launcher, "field 'rlEmptyLauncher'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PayGuardLauncherFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before nulling the fields is what makes a repeated unbind throw instead
        // of running twice.
        this.target = null;

        target.launcherRoot = null;
        target.addApp = null;
        target.idLauncherDesc = null;
        target.scrollLauncherContent = null;
        target.rlEmptyLauncher = null;
    }
}
