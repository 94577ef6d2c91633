/*
 * Shows a small confirmation dialog whose title and yes action depend on the "confirm_extra_type"
 * extra: "google_play" opens the store rating, and any other non-empty value opens feedback.
 * onCreate reads that extra and "rate_extra_from", then calls setupDialog, which wires nothing
 * when either is empty or missing. Each button shows its pressed background, clears dialogActive
 * and finishes the activity.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class RateConfirmDialogActivity extends BaseActivity {
    private boolean dialogActive;
    private String rateFrom;
    private String confirmType;

    /**
     * Both start empty so that setupDialog's emptiness check holds until onCreate replaces them
     * with the extras, which may be null.
     */
    public RateConfirmDialogActivity() {
        rateFrom = "";
        confirmType = "";
    }

    private void setupDialog()
    {
        // TextUtils.isEmpty treats null like "", so a missing extra leaves both buttons inert and
        // the window at its default width.
        if(TextUtils.isEmpty(rateFrom) || TextUtils.isEmpty(confirmType))
            return;
        TextView titleText = (TextView)findViewById(R.id.tv_title);
        final Button laterButton = (Button)findViewById(R.id.tv_not_now);
        final Button yesButton = (Button)findViewById(R.id.tv_yes);
        laterButton.setClickable(true);
        yesButton.setClickable(true);

        View.OnClickListener yesListener;
        // Only the exact string "google_play" selects store rating; every other value, whatever
        // its case, takes the feedback branch.
        if(confirmType.equals("google_play")) {
            titleText.setText(R.string.rate_confirm_rate);

            yesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  yesButton.setBackgroundResource(R.drawable.btn_bg_left_pressed);
                  new MenuCommonOperation(RateConfirmDialogActivity.this).rateOnStore();
                  dialogActive = false;
                  finish();
                }
            };
        }
        else //feedback
        {
            titleText.setText(R.string.rate_confirm_feedback);
            yesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    yesButton.setBackgroundResource(R.drawable.btn_bg_left_pressed);
                    FeedbackActivity.start(RateConfirmDialogActivity.this, false);
                    dialogActive = false;
                    finish();
                }
            };
        }

        yesButton.setOnClickListener(yesListener);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laterButton.setBackgroundResource(R.drawable.btn_bg_right_pressed);
                dialogActive = false;
                finish();
            }
        });

        // Sizes the dialog to 80% of the screen width, truncated to whole pixels, e.g. 1080 px
        // gives 864 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // set percent
        lp.width = (int) (metrics.widthPixels*0.8);
        getWindow().setAttributes(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_confirm_dialog);
        ViewUtil.applyWindowSettings(RateConfirmDialogActivity.this);
        // Stays true until one of the buttons closes the dialog.
        dialogActive = true;
        rateFrom = getIntent().getStringExtra("rate_extra_from");
        confirmType = getIntent().getStringExtra("confirm_extra_type");
        setupDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
