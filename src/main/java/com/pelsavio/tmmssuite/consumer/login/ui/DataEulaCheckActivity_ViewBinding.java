/*
 * Connects the dialog's views and handlers to DataEulaCheckActivity fields and methods in
 * ButterKnife's generated binding style, and undoes that in unbind. The constructor finds each
 * required view in the source view, stores it in the target field and attaches click and
 * checked-change listeners that forward to the activity. unbind clears the fields and listeners
 * and may run only once.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsavio.tmmspersonal.apac.R;

public class DataEulaCheckActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which lets a second unbind detect the cleared state.
     */
    private DataEulaCheckActivity target;

    /**
     * The two listener-bearing views are kept so unbind can detach their listeners.
     */
    private View btnWelcomeAcceptView;
    private View checkHelpImproveView;

    @UiThread
    public DataEulaCheckActivity_ViewBinding(DataEulaCheckActivity target, View source) {
        this.target = target;

        View view;
        // The description string is used in the error thrown when the view is missing from the
        // layout.
        view = Utils.findRequiredView(source, R.id.btn_welcome_accept, "field 'btnWelcomeAccept' and method 'onViewClicked'");
        target.btnWelcomeAccept = Utils.castView(view, R.id.btn_welcome_accept, "field 'btnWelcomeAccept'", Button.class);
        btnWelcomeAcceptView = view;
        // ButterKnife's debouncing listener drops clicks that arrive before the previous one has
        // been processed.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked();
            }
        });
        target.scrollEulaContent = Utils.findRequiredViewAsType(source, R.id.scroll_eula_content, "field 'scrollEulaContent'", ScrollView.class);
        target.scrollOverlay = Utils.findRequiredViewAsType(source, R.id.scrollOverlay, "field 'scrollOverlay'", ImageView.class);
        target.welcomeInstruction = Utils.findRequiredViewAsType(source, R.id.welcome_instruction2, "field 'welcomeInstruction'", TextView.class);
        view = Utils.findRequiredView(source, R.id.check_help_improve, "field 'checkHelpImprove' and method 'onCheckedChanged'");
        target.checkHelpImprove = Utils.castView(view, R.id.check_help_improve, "field 'checkHelpImprove'", CheckBox.class);
        checkHelpImproveView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                target.onCheckedChanged(button, isChecked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        DataEulaCheckActivity target = this.target;
        // Calling unbind twice throws instead of failing on the already cleared views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnWelcomeAccept = null;
        target.scrollEulaContent = null;
        target.scrollOverlay = null;
        target.welcomeInstruction = null;
        target.checkHelpImprove = null;

        // Clearing listeners drops the views' references to the activity through the forwarding
        // callbacks.
        btnWelcomeAcceptView.setOnClickListener(null);
        btnWelcomeAcceptView = null;
        ((CompoundButton) checkHelpImproveView).setOnCheckedChangeListener(null);
        checkHelpImproveView = null;
    }
}
