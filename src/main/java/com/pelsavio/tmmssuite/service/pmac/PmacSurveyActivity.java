/*
 * Shows the survey invitation screen and routes the user's choice. Taking the survey opens the
 * enriched survey URL in a web view, skipping resets the stored survey, and "later" just closes
 * the screen. Opening the screen marks the survey as shown and removes its notification. The
 * screen closes itself on resume if the survey has meanwhile been reset.
 */
package com.pelsavio.tmmssuite.service.pmac;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.airbnb.lottie.LottieAnimationView;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.CommonWebView;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class PmacSurveyActivity extends BaseActivity {

    private static final String LOG_TAG = "PmacSurveyActivity";
    private View mBody;
    private LottieAnimationView mAnimationView;

    /**
     * The body starts invisible and only appears once its fade-in starts; the Lottie listener only
     * logs.
     */
    private void initView() {
        mBody = findViewById(R.id.ly_survey_body);
        mBody.setVisibility(View.INVISIBLE);

        mAnimationView = (LottieAnimationView) findViewById(R.id.animation_view);
        mAnimationView.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
                Logger.debug(LOG_TAG, "LottieAnimationView cancel");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.debug(LOG_TAG, "LottieAnimationView end");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Logger.debug(LOG_TAG, "LottieAnimationView repeat");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                Logger.debug(LOG_TAG, "LottieAnimationView start");
            }

        });

        showBodyAnimation();
    }

    /**
     * Starts the screen with a custom enter animation; -1 is passed as the exit animation
     * resource.
     */
    public static void show(Activity context) {
        Intent intent = new Intent(context, PmacSurveyActivity.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.survey_small_big_normal,
        -1);
    }

    /**
     * Fades the body from transparent to opaque over 1300 ms, starting about 1000 ms after now
     * because of setStartTime. It becomes visible when the fade begins, so it does not flash
     * before the animation.
     */
    private void showBodyAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(1300);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug(LOG_TAG, "body AnimationEnd");
                mBody.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.debug(LOG_TAG, "body AnimationStart");
                mBody.setVisibility(View.VISIBLE);

            }
        });

        animation.setInterpolator(new LinearInterpolator());
        mBody.setAnimation(animation);
        animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 1000);
    }

    /**
     * Plays the survey animation from the app assets once, 200 ms after posting, rather than on
     * layout.
     */
    private void showSurveyAnimation() {
        mAnimationView.setImageAssetsFolder("anim/survey/");
        mAnimationView.setAnimation("survey.json");
        mAnimationView.loop(false);
        mAnimationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAnimationView.playAnimation();
            }
        }, 200);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The take, skip and later buttons all close this screen afterwards; any other view id returns
     * without finishing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_take) {
            startActivity(CommonWebView.createIntent(this, PmacSurvey.getUrl(this)));
        } else if (id == R.id.btn_skip) {
            PmacSurvey.reset(this);
        } else if (id != R.id.btn_later) {
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before the content view is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        ViewUtil.setupActivity(this);

        initView();
        showSurveyAnimation();

        // Marks the activity as shown, so PmacSurvey.checkToShow with show false will no longer
        // ask for it to open. It also cancels the survey notification.
        PmacSurvey.setActivityShown();
        PmacSurvey.clearNotification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes when the survey was reset elsewhere, for example after skipping or completing
        // it in the web view.
        if (!PmacSurvey.hasSurvey()) {
            Logger.error(LOG_TAG, "no survey found");
            finish();
        }
    }
}
