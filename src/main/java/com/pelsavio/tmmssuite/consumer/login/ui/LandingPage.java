/*
 * Shows a splash screen, then sends the user on exactly once, either to the license welcome flow
 * or to the main screen. setupSplash reads from the launching intent whether the license must be
 * shown. If it must, or splash animation is disabled, the splash views are hidden and navigation
 * follows after a 500 ms delay. Otherwise the mask animation plays and navigation is triggered
 * from its progress callback. gotoNextPage finishes this activity after starting the next one, and
 * onCreate closes it early when no device GUID can be read, leaving the splash unset.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MpaHelper;
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.DeviceIdUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.MaskAnimationLayer;

@SuppressLint("InflateParams")
public class LandingPage extends BaseActivity {
    private static final String logTag = LogTagUtil.getTag(LandingPage.class);
    private MaskAnimationLayer splashMask;
    /**
     * Defaults to true, so an intent without the extra takes the license path.
     */
    private boolean needShowEula = true;
    /**
     * Set after the first navigation from the progress callback, which keeps firing on every
     * progress step past the threshold.
     */
    private boolean pageNavigated = false;

    private void setupSplash() {
        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        
        needShowEula = intent.getBooleanExtra("need_show_eula", true);
        Logger.info(logTag, "isShowEULA: " + needShowEula);
        splashMask = (MaskAnimationLayer) findViewById(R.id.splash_mask);
        final ImageView footer = (ImageView) findViewById(R.id.splash_footer);

        // The license case and the disabled-animation case both skip the mask and use a fixed
        // delay instead.
        if (needShowEula || ViewUtil.isSplashAnimationDisabled(this)) {
            footer.setVisibility(View.GONE);
            splashMask.setVisibility(View.GONE);
            // Posting on the footer view runs the navigation on the UI thread 500 ms later.
            footer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoNextPage(needShowEula);
                }
            }, 500);
        } else {
            splashMask.play(new MaskAnimationLayer.ProgressListener() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(float progress) {
                    // Past 60% of the animation the footer fades in; the visibility check keeps
                    // later progress events from restarting that animation.
                    if (progress > .6f) {
                        if (footer.getVisibility() != View.VISIBLE) {
                            Animation an = AnimationUtils.loadAnimation(LandingPage.this, R.anim.splash_footer_dismiss);
                            footer.startAnimation(an);
                            footer.setVisibility(View.VISIBLE);
                        }
                    }
                    // Navigation happens at 86% progress rather than in onFinish, which is left
                    // empty.
                    if (progress > .86f) {
                        if (!pageNavigated) {
                            gotoNextPage(needShowEula);
                            pageNavigated = true;
                        }
                    }

                }
            }, 500);
        }
    }

    private void gotoNextPage(boolean showEULA) {
        if (showEULA) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            Logger.info(logTag, "gotoNextPage: show eula");
        } else {
            // Any nonzero stored status is set to 2 before the main screen opens.
            if (AppPrefs.getRateShowStatus() != 0) {
                Logger.info(logTag, "gotoNextPage: rate");
                AppPrefs.setRateShowStatus(2);
            }
            // MPA starts only when the feature is enabled and the user opted in through the stored
            // preference.
            if (MpaHelper.isMpaEnabled() && AppPrefs.getHelpImproveTmms()) {
                MpaHelper.startMpa(getApplicationContext());
                Logger.info(logTag, "mpa start, eula has been accepted");
            }
            goToMainUI(false, true);
        }
        LandingPage.this.finish();
    }

    private void goToMainUI(boolean entryReturn, boolean shouldUseTracker) {
        Logger.info(logTag, "goToMainUI");
        // Announces the successful login to any receivers before the main screen opens.
        sendBroadcast(new Intent("com.tmmssuite.consumer.login.success"));
        Intent intentCurrent;
        if (shouldUseTracker) {
            Logger.info(logTag, "goToMainUI : TrackedLauncher");
            intentCurrent = new Intent(this, TrackedLauncher.class);
            intentCurrent.putExtra("Trigger", 1);
        } else {
            intentCurrent = new Intent(this, TmmsSuiteComMainEntry.class);
        }
        startActivity(intentCurrent);
        // Zero for both animations makes the switch to the next activity instant.
        overridePendingTransition(0, 0);
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setupSplash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Logger.info(logTag, "onCreate");

        ViewUtil.initActivity(this);
        String guid = DeviceIdUtil.getGuid(getApplicationContext());
        // Without a GUID the activity closes before setupSplash, so splashMask stays null, which
        // is why onDestroy checks it.
        if (guid == null) {
            Logger.error(logTag, "can not get guid");
            finish();
            return;
        }
        setupSplash();
    }

    @Override
    protected void onDestroy() {
        // the splash is not set up when onCreate finished early
        if (splashMask != null) {
            splashMask.stop();
        }
        Logger.info(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Logger.info(logTag, "onResume");
        super.onResume();
        
    }

    @Override
    protected void onStop() {
        Logger.info(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Marks app startup as done each time this window gains focus.
            TmmsSuiteConsumerApplication.startupDone = true;
        }
    }
}
