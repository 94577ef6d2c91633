/*
 * Lets the user set an app-lock pattern in two steps: draw it, then draw it again to confirm. The
 * PatternView completion listener sends each drawing to handleFirstPattern while firstPattern is
 * empty and to handleConfirmPattern after that. On an error the view is disabled, the prompt turns
 * red and the device vibrates. A worker thread then waits one second and posts a message to
 * messageHandler, which restores the prompt on the main thread. OK stores type 1 and the pattern
 * in AppPrefs; onResume fits the root layout's side margins to the screen width.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.PatternView;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class APPLockPatternActivity extends TrackedActivity implements
        View.OnClickListener {
    private PatternView patternView = null;

    private Button okButton = null;

    private Button cancelButton = null;

    private TextView descriptionView = null;

    /**
     * Stays null until a drawing of at least four characters is accepted, and its emptiness
     * decides which handler the completion listener calls. Nothing resets it, so after a mismatch
     * the user repeats only the confirmation step.
     */
    private String firstPattern = null;

    // Restores the prompt after an error: 0 = draw first pattern, 1 = confirm pattern
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the error threads send these codes. Both cases clear and re-enable the pattern
            // view; they differ only in which prompt they restore.
            switch (msg.what) {
            case 0:
                descriptionView.setText(R.string.pattern_des_draw_first);
                descriptionView.setTextColor(getResources().getColor(R.color.black));
                patternView.clearPattern();
                patternView.setEnabled(true);
                break;
            case 1:
                descriptionView.setText(R.string.pattern_des_draw_confirm);
                descriptionView.setTextColor(getResources().getColor(R.color.black));
                patternView.clearPattern();
                patternView.setEnabled(true);
                break;
            }
        }
    };

    /**
     * Rejects empty strings and strings shorter than four characters, such as a length of 3.
     * firstPattern stays null on rejection, so the next drawing is again treated as the first.
     */
    private void handleFirstPattern(String pattern) {
        if (TextUtils.isEmpty(pattern) || pattern.length() < 4) {
            // Input stays disabled while the error is shown and is turned back on only by message
            // 0.
            patternView.setEnabled(false);
            patternView.resetPattern();

            descriptionView.setText(R.string.app_lock_password_error_short);
            descriptionView.setTextColor(getResources().getColor(R.color.red));

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);

            // The one-second wait runs off the UI thread. The message goes to a Handler created
            // with the activity on the main thread, so handleMessage can touch the views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = 0;
                    messageHandler.sendMessage(msg);
                }
            }).start();
        } else {
            firstPattern = pattern;

            descriptionView.setText(R.string.pattern_des_draw_confirm);
            patternView.clearPattern();

            // OK becomes visible now but stays disabled until the confirmation matches.
            okButton.setVisibility(View.VISIBLE);
            okButton.setEnabled(false);
        }
    }

    private void handleConfirmPattern(String pattern) {
        // The comparison is an exact string match against the stored first drawing.
        if (TextUtils.isEmpty(pattern) || !pattern.equals(firstPattern)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);

            patternView.setEnabled(false);
            patternView.resetPattern();

            descriptionView.setText(R.string.pattern_error_confirm);
            descriptionView.setTextColor(getResources().getColor(R.color.red));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = 1;
                    messageHandler.sendMessage(msg);
                }
            }).start();
        } else {
            // Disabling the view keeps the matched pattern from being redrawn before OK is
            // pressed.
            okButton.setEnabled(true);
            patternView.setEnabled(false);

            descriptionView.setText(R.string.pattern_set_success);
        }
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // OK saves and closes, Cancel closes without saving, and any other view is ignored without
        // finishing.
        if (view.equals(okButton)) {
            // Type 1 matches the pattern row, index 1, in the settings list, whose onResume reads
            // this value to move the check mark.
            AppPrefs.setAppLockPasswordType(1);
            AppPrefs.setAppLockPasswordValue(firstPattern);
            // Clears the whole timestamp preference file. The settings screen does the same when
            // the account password is chosen.
            this.getSharedPreferences("sharedPref_app_lock_password_timestamp",
                    MODE_PRIVATE).edit().clear().commit();
        } else if (view.equals(cancelButton)) {
        } else {
            return;
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_pattern);
        setContentView(R.layout.app_lock_set_password);

        okButton = (Button) findViewById(R.id.bt_ok);
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);

        descriptionView = (TextView) findViewById(R.id.tv_description);
        descriptionView.setText(R.string.pattern_des_draw_first);

        patternView = (PatternView) findViewById(R.id.pattern_view);
        patternView.setOnCompleteListener(new PatternView.OnCompleteListener() {

            @Override
            public void onComplete(String pattern) {
                if (TextUtils.isEmpty(firstPattern)) {
                    handleFirstPattern(pattern);
                } else {
                    handleConfirmPattern(pattern);
                }
            }
        });

        patternView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from taking over the touch stream, for example as a scroll,
                // so drag gestures reach the pattern view. Returning false leaves the view's own
                // touch handling in place.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        RelativeLayout.LayoutParams patternLayoutParams = (RelativeLayout.LayoutParams) patternView
                .getLayoutParams();
        // Portrait-only builds move the view from centred-in-parent to below the description. Here
        // 0 removes the CENTER_IN_PARENT rule.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            patternLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            patternLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            patternLayoutParams.addRule(RelativeLayout.BELOW, R.id.tv_description);
            // Adds a 12 dp gap between the description and the pattern.
            patternLayoutParams.setMargins(0, ViewUtil.dpToPx(this, 12.0F), 0, 0);
        }
        patternView.setLayoutParams(patternLayoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootLayout
                .getLayoutParams();

        int maxViewWidth = 0;
        int margin = 0;

        // The content gets 54.7% of the screen width in landscape or 85% in portrait, and the rest
        // is split into two equal side margins. For a 1080 px portrait screen, maxViewWidth is 918
        // and the margin is 81.
        if (isLandscape()) {
            maxViewWidth = (int) (dm.widthPixels * 0.547f);
            margin = (int) ((dm.widthPixels * (1 - 0.547)) / 2);
        } else {
            maxViewWidth = (int) (dm.widthPixels * 0.85f);
            margin = (int) ((dm.widthPixels * (1 - 0.85)) / 2);
        }

        final int dialogViewWidth = ViewUtil.dpToPx(this, 246.0F);
        // If the 246 dp width is wider than that share, the margins shrink so the content gets the
        // full width. For example, with a 720 px landscape screen, maxViewWidth is 393; if dpToPx
        // returns 492, the margin becomes (720 - 492) / 2 = 114.
        if (dialogViewWidth > maxViewWidth)
            margin = (dm.widthPixels - dialogViewWidth) / 2;

        params.setMargins(margin, 0, margin, 0);
        rootLayout.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
