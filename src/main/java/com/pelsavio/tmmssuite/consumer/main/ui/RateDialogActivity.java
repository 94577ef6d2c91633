/*
 * Shows a rating prompt whose source comes in the "rate_extra_from" extra, and counts dismissals
 * per day of the month in AppPrefs. onCreate closes at once when the source is empty, or when it
 * is not "fromManual" and shouldShowRateDialog reports the daily limit; otherwise setupRateOptions
 * adapts the texts to the source. onClick handles the three options: manual and auto sources act
 * directly, while other sources go through RateConfirmDialogActivity. onDestroy resets the stored
 * show status, opens the main flow when that status reads 2, and raises the dismiss count when
 * dismissCounted is still set.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MpaHelper;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Calendar;

public class RateDialogActivity extends BaseActivity {

    private static final String logTag = LogTagUtil.makeTag(RateDialogActivity.class);
    /**
     * True when the coming destroy should count as a dismissal: set in onCreate and by back press,
     * and cleared by every option tap and by early exits in onCreate.
     */
    private boolean dismissCounted;
    private String fromPage;

    public RateDialogActivity() {
        fromPage = "";
    }

    /**
     * Spins the background image about its centre from 0 to 359 degrees every 3000 ms, at constant
     * speed and without end.
     */
    private void startRotationAnimation()
    {
        ImageView background = (ImageView) findViewById(R.id.img_background);
        RotateAnimation rotate = new RotateAnimation(
                0,359,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(3000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        background.setAnimation(rotate);
        rotate.startNow();
    }

    /**
     * Broadcasts the login-success action before starting anything. With isLogin, it opens
     * TrackedLauncher with Trigger 1; otherwise it opens the main entry. onDestroy passes true, so
     * it takes the launcher route.
     */
    private void goToMain(boolean fromPurchase, boolean isLogin){
          Intent intent;
          Logger.debug(logTag,"rate goToMainUI");
          sendBroadcast(new Intent("com.tmmssuite.consumer.login.success"));

          if (isLogin)
          {
              intent= new Intent(RateDialogActivity.this, TrackedLauncher.class);
              intent.putExtra("Trigger", 1);
          }
          else
              intent = new Intent(this, TmmsSuiteComMainEntry.class);

          startActivity(intent);

    }

    /**
     * Called only with a non-empty fromPage, so the string switch never meets null. The source
     * names are matched case-sensitively to trigger codes, and an unknown source keeps trigger -1,
     * which leaves the layout's texts unchanged.
     */
    private void setupRateOptions()
    {
        TextView title = (TextView)findViewById(R.id.tv_title);
        TextView rateStar = (TextView)findViewById(R.id.tv_give_five_start);
        final TextView rateOneBtn = (TextView)findViewById(R.id.rate_1);
        final TextView rateTwoBtn = (TextView)findViewById(R.id.rate_2);
        final TextView rateThreeBtn = (TextView)findViewById(R.id.rate_3);

        rateOneBtn.setClickable(true);
        rateTwoBtn.setClickable(true);
        rateThreeBtn.setClickable(true);
        int trigger = -1;
        switch (fromPage){
            case "fromManual":
                trigger = 0;
                break;
            case "FromAuto":
                trigger = 1;
                break;
            case "FromScan":
                trigger = 2;
                break;
            case "FromFacebookScan":
                trigger = 4;
                break;
            case "fromSystemTuner":
                trigger = 3;
                break;
        }
        switch (trigger) {
            // The manual source hides the third option and then falls through to share the auto
            // source's title and option texts; the rating line is hidden in both cases.
            case 0:
                rateThreeBtn.setVisibility(View.GONE);
                // falls through
            case 1:
                rateStar.setVisibility(View.GONE);
                title.setText(R.string.rate_dialog_title);
                rateOneBtn.setText(R.string.rate_1);
                rateTwoBtn.setText(R.string.rate_2);
                break;
            case 2:
                rateThreeBtn.setVisibility(View.GONE);
                title.setText(R.string.rate_confirm_no_risk);
                break;
            case 3:
                rateThreeBtn.setVisibility(View.GONE);
                Intent intent = getIntent();
                // The memory extra is put into the title's format string; a missing extra is
                // formatted as whatever getStringExtra returns.
                title.setText(getString(R.string.rate_confirm_memory, intent.getStringExtra("rate_battery_gain_memory")));
                break;
            case 4:
                rateThreeBtn.setVisibility(View.GONE);
                title.setText(R.string.rate_confirm_no_social_privacy);
                break;
            default:
                break;
        }

        // Sizes the dialog to 80% of the screen width, e.g. a 720 px screen gives 576 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // set percent
        lp.width = (int) (metrics.widthPixels*0.8);
        getWindow().setAttributes(lp);

        startRotationAnimation();

    }

    public void onClick(View v) {
        // Cleared first so that none of the three options counts as a dismissal in onDestroy,
        // including the later option.
        dismissCounted = false;
        Intent intent;
        int viewId = v.getId();
        switch (viewId)
        {
            case R.id.rate_1:
                // Manual and auto sources open the store directly; every other source asks first
                // through RateConfirmDialogActivity. Both paths stop further rate recommendations.
                if (fromPage.equals("fromManual") || fromPage.equals("FromAuto"))
                {
                    new MenuCommonOperation(RateDialogActivity.this).rateOnStore();
                    AppPrefs.setNeverShowRateRecommend(true);
                }
                else {
                    intent = new Intent(this, RateConfirmDialogActivity.class);
                    intent.putExtra("confirm_extra_type", "google_play");
                    intent.putExtra("rate_extra_from", fromPage);
                    startActivity(intent);
                    AppPrefs.setNeverShowRateRecommend(true);
                }
                finish();
                break;
            case R.id.rate_2:
                if (fromPage.equals("fromManual") || fromPage.equals("FromAuto"))
                {
                    FeedbackActivity.start(this, false);
                    AppPrefs.setNeverShowRateRecommend(true);
                }
                else {
                    intent = new Intent(this, RateConfirmDialogActivity.class);
                    intent.putExtra("confirm_extra_type", "feedback");
                    intent.putExtra("rate_extra_from", fromPage);
                    startActivity(intent);
                    AppPrefs.setNeverShowRateRecommend(true);
                }
                finish();
                break;
            case R.id.rate_3:
                // Choosing later stores only the later flag and leaves rate recommendations
                // enabled.
                MainUiHelper.setHasClickedLater(true);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Calendar.DATE is the day of the month (1 to 31). On the same stored day, it refuses once the
     * count has reached 3; for example, stored day 14 with count 3 gives false, and count 2 gives
     * true. On any other day, it stores today and resets the count to 0 before allowing the
     * dialog.
     */
    private boolean shouldShowRateDialog()
    {
        int now = Calendar.getInstance().get(Calendar.DATE);
        if (AppPrefs.getRateCurrentDay() == now)
        {
            if (AppPrefs.getRateDismissCount() > 2)
                return false;
        }
        else {
            AppPrefs.setRateCurrentDay(now);
            AppPrefs.setRateDismissCount(0);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the back handling, so a back dismissal is counted by onDestroy.
        dismissCounted = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marked as showing before anything else; onDestroy puts the status back to 0 on every
        // exit.
        AppPrefs.setRateShowStatus(1);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_dialog);
        ViewUtil.applyWindowSettings(this);
        AppPrefs.init(getApplicationContext());
        // Defaults to counted, so any exit other than an option tap or the early finishes below
        // raises the daily dismiss count.
        dismissCounted = true;
        fromPage = getIntent().getStringExtra("rate_extra_from");
        if (TextUtils.isEmpty(fromPage)) {
           dismissCounted = false;
           finish();
        }
        else {
            // The manual source skips the daily limit entirely, so for it the stored day is
            // neither checked nor reset.
            if (!fromPage.equals("fromManual") && (!shouldShowRateDialog())) {
                dismissCounted = false;
                finish();
            } else {
                setupRateOptions();
                FirebaseEventTracker.getInstance(getApplicationContext()).logRatingPopUp(fromPage);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When the status reads 2 at teardown, the main flow opens through goToMain. MPA starts
        // first, but only if it is enabled and the EULA is accepted.
        if (AppPrefs.getRateShowStatus() == 2) {
             if (MpaHelper.isMpaEnabled() && PreferenceHelper.getInstance(this).getEulaAccepted())
             {
                 MpaHelper.startMpa(getApplicationContext());
                 Logger.debug(logTag, "mpa start, eula has been accepted");
             }
             goToMain(false, true);
        }
        AppPrefs.setRateShowStatus(0);

        if (dismissCounted)
        {
            int cnt = AppPrefs.getRateDismissCount();
            // The count stops at 3, the value at which shouldShowRateDialog starts refusing; for
            // example, 2 becomes 3, and 3 stays 3.
            if( cnt < 3) {
                cnt += 1;
                AppPrefs.setRateDismissCount(cnt);
            }

        }
    }
}
