/*
 * Draws a full-screen translucent overlay above other apps through the WindowManager and runs a
 * fixed chain of animations on it: a splash, then the body with a spinner, then a dismiss
 * animation that removes the overlay. show adds the view and sets
 * PayGuardAlertManager.alertSuppressed; dismiss clears that flag, sends a message to the static
 * Handler given to setHandler, and removes the view. The flag is the state shared with the alert
 * manager, so it stays set from a successful show until dismiss.
 */
package com.pelsavio.billingsecurity.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.pelsavio.billingsecurity.payguard.PayGuardAlertManager;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

/**
 * Neither listener consumes anything: onClick is empty and onKey returns false, so every key, back
 * included, goes to normal dispatch.
 */
public class FloatingWindow extends LinearLayout implements View.OnClickListener, View.OnKeyListener {
    private final WindowManager windowManager;
    private Context context;
    private View splashView;
    private View bodyView;
    private View spinnerView;

    /**
     * Static, so one handler serves every instance; it has to be set before dismiss runs for the
     * owner to receive the message.
     */
    private static Handler handler;

    public FloatingWindow(Context context) {
        super(context);

        this.context = context;
        // Inflates into this layout itself, so the views found below are children of this overlay.
        inflate(this.context, R.layout.activity_billingsecurity_scanning, this);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        // Focusable in touch mode so the overlay can take key focus and the key listener sees
        // events.
        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnKeyListener(this);

        spinnerView = findViewById(R.id.iv_spinner);
        splashView = findViewById(R.id.iv_splash);
        bodyView = findViewById(R.id.ll_body);
    }

    /**
     * From Oreo on, apps may add overlays only as TYPE_APPLICATION_OVERLAY, and older releases use
     * TYPE_SYSTEM_ALERT; both need permission to draw over other apps. MATCH_PARENT in both axes
     * covers the screen, and TRANSLUCENT lets transparent areas show what lies beneath.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = ViewUtil.isAtLeastOreo() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        return params;
    }

    /**
     * Each step starts in the previous one's end callback: splash end hides the splash, reveals
     * the body and starts the spinner; spinner end starts playDismissAnimation. How long the
     * overlay stays is set by those animation resources, not by a timer.
     */
    private void playSplashAnimation() {

        Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.scan_blocker_splash);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                splashView.setVisibility(View.GONE);
                bodyView.setVisibility(View.VISIBLE);

                Animation spinnerAnimation = AnimationUtils.loadAnimation(context, R.anim.scan_blocker_spinner);
                spinnerAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        playDismissAnimation();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                spinnerView.startAnimation(spinnerAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        splashView.setVisibility(View.VISIBLE);
        splashView.startAnimation(animation);
    }

    /**
     * Animates only the body; the whole overlay is removed by dismiss once this ends.
     */
    private void playDismissAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.scan_blocker_dismiss);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bodyView.startAnimation(animation);
    }

    public static void setHandler(Handler hdr) {
        handler = hdr;
    }
    /**
     * If addView fails, for example without overlay permission, the flag is left unset and nothing
     * animates. The flag is set after the animation starts, but end callbacks arrive in later
     * frames, so dismiss finds it set.
     */
    public void show() {
        try {
            windowManager.addView(this, createLayoutParams());
            playSplashAnimation();
        } catch (Exception ex) {
            Logger.log("can not add view");
            return;
        }
        PayGuardAlertManager.alertSuppressed = true;
    }

    /**
     * The flag guard sends the message at most once for each time show set it; removeView is still
     * tried on every call, and a failure such as a view no longer attached is only logged.
     */
    public void dismiss() {
        if (PayGuardAlertManager.alertSuppressed) {
            PayGuardAlertManager.alertSuppressed = false;
            // Reads the static field once, so the null check and the send use the same handler.
            Handler hdr = handler;
            if (hdr != null) {
                // notify the owner that the overlay has gone away
                hdr.sendEmptyMessage(2);
            }
        }

        try {
            windowManager.removeView(this);
        } catch (Exception ex) {
            Logger.log("can not remove view");
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onClick(View v) {
    }
}
