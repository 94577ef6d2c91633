/*
 * Drives the cleaning "boast" screen. It looks up a fixed set of views, either from an activity or
 * from a parent view. On creation it hides the cleaning body and paints the status and navigation
 * bar backgrounds white. Callers can then set text, tint the cancel button and the system bars,
 * and play or stop the animations. playBoast reveals the cleaning body only when the icon's
 * push-up animation ends. stopAnimations also drops any delayed start that playBoast left pending
 * on the icon's queue.
 */
package com.pelsavio.optimizer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class BoastAnimator {

    private View cleaningBody;
    private View boastIcon = null;
    private View cleaningImage;
    private TextView pkgText = null;
    private TextView scanText = null;
    private View divider = null;
    private View cancelButton = null;
    private View statusBar, navBar, parentView;
    private View fakeActionBar;
    private Context context = null;
    private Activity activity;
    private Runnable boastRunnable;

    /**
     * Finds every view from the activity's content. fakeActionBar is left null here, so only the
     * parent-view constructor touches it.
     */
    public BoastAnimator(Activity aActivity) {
        activity = aActivity;
        this.context = activity;

        cleaningBody = activity.findViewById(R.id.ly_cleaning_body);
        boastIcon = activity.findViewById(R.id.img_optimizer_boast_icon);
        cleaningImage = activity.findViewById(R.id.img_cleaning);
        divider = activity.findViewById(R.id.divider);
        scanText = activity.findViewById(R.id.tv_scan);
        pkgText = activity.findViewById(R.id.tv_pkg);
        cancelButton = activity.findViewById(R.id.btn_cancel);
        statusBar = activity.findViewById(R.id.status_bar);
        navBar = activity.findViewById(R.id.navi_bar);

        reset();
    }

    /**
     * Does the same lookups scoped to a parent view, plus the fake action bar. That view must
     * exist in this layout because it is hidden unconditionally.
     */
    public BoastAnimator(Context aContext, View aParentView) {
        this.context = aContext;
        this.parentView = aParentView;

        cleaningBody = parentView.findViewById(R.id.ly_cleaning_body);
        boastIcon = parentView.findViewById(R.id.img_optimizer_boast_icon);
        cleaningImage = parentView.findViewById(R.id.img_cleaning);
        divider = parentView.findViewById(R.id.divider);
        scanText = parentView.findViewById(R.id.tv_scan);
        pkgText = parentView.findViewById(R.id.tv_pkg);
        cancelButton = parentView.findViewById(R.id.btn_cancel);
        statusBar = parentView.findViewById(R.id.status_bar);
        navBar = parentView.findViewById(R.id.navi_bar);

        fakeActionBar = aParentView.findViewById(R.id.fake_action_bar);
        fakeActionBar.setVisibility(View.INVISIBLE);
        reset();
    }

    /**
     * Restores the pre-animation look. Both constructors call it, so the cleaning body starts
     * hidden until playBoast's push-up animation ends.
     */
    public void reset() {
        cleaningBody.setVisibility(View.GONE);
        statusBar.setBackgroundResource(R.color.white);
        navBar.setBackgroundResource(R.color.white);
    }

    public void setCancelListener(View.OnClickListener aListener) {
        cancelButton.setOnClickListener(aListener);
    }

    public void setPkgText(String text) {
        pkgText.setText(text);
    }

    public boolean tintCancel(int aColor) {
        return ViewUtil.tintView(cancelButton, aColor);
    }

    /**
     * Detaching the animations stops them. Removing boastRunnable cancels a delayed start from
     * playBoast that has not run yet, so the icon will not reappear and animate after a stop.
     */
    public void stopAnimations() {
        cleaningImage.setAnimation(null);
        boastIcon.setAnimation(null);
        scanText.setAnimation(null);
        divider.setAnimation(null);

        if (boastRunnable != null) {
            boastIcon.removeCallbacks(boastRunnable);
        }
    }

    public void setScanText(String text) {
        scanText.setText(text);
    }

    /**
     * On devices flagged by ViewUtil the black background is set first, and the tint is then
     * applied either way. The result is whatever tintView reports.
     */
    public boolean tintNavBar(int aColor) {
        if (ViewUtil.isSonyDevice() || ViewUtil.needsBlackSystemBars()) {
            navBar.setBackgroundResource(R.color.black);
        }
        return ViewUtil.tintView(navBar, aColor);
    }

    public boolean tintStatusBar(int aColor) {
        if (ViewUtil.isSonyDevice()) {
            // Sony devices on Android N or newer get a dedicated status bar color; older Sony
            // releases get black.
            statusBar.setBackgroundResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? R.color.sony_status_bar : R.color.black);
        } else if(ViewUtil.needsBlackSystemBars()) {
            statusBar.setBackgroundResource(R.color.black);
        }
        return ViewUtil.tintView(statusBar, aColor);
    }

    public void setScanTextRes(int aRes) {
        scanText.setText(aRes);
    }

    /**
     * aDelay is in milliseconds. With 0 or a negative value the icon animates at once; with 500
     * the icon is hidden, then shown and animated 500 ms later through the icon's message queue.
     * The cleaning image animation starts immediately regardless of the delay.
     */
    public void playBoast(int aDelay) {
        cleaningImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.optimizer_boasting));
        Animation boastAnimation = AnimationUtils.loadAnimation(context, R.anim.optimizer_boast_push_up);
        boastAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The body becomes visible only after the icon's push-up animation completes, so
                // an icon animation that never starts leaves the body hidden.
                cleaningBody.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (aDelay  <= 0) {
            boastIcon.startAnimation(boastAnimation);
        } else {
            boastRunnable = new Runnable() {
                @Override
                public void run() {
                    boastIcon.setVisibility(View.VISIBLE);
                    boastIcon.startAnimation(boastAnimation);
                }
            };
            boastIcon.setVisibility(View.INVISIBLE);
            boastIcon.postDelayed(boastRunnable, aDelay);
        }
    }
}
