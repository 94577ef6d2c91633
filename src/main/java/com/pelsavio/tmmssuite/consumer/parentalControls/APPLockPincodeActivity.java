/*
 * Lets the user set a four-digit app-lock PIN by typing it twice. A TextWatcher on the PINView
 * acts only when the field holds exactly four characters. On the first entry it stores firstPin
 * and, after 500 ms, switches to the confirm prompt and clears the field. On the second entry a
 * match stores type 2 and the PIN in AppPrefs, shows a toast and finishes; a mismatch vibrates
 * and, after 500 ms, shows a red error and clears the field. onResume sets the side margins and,
 * after one second, focuses the field and opens the soft keyboard.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.PINView;

public class APPLockPincodeActivity extends TrackedActivity {
    private TextView descriptionView = null;

    private Button cancelButton = null;

    private PINView pinView = null;

    private Boolean confirming = false;

    /**
     * Set by the first four-character entry and never reset, so every later full entry is compared
     * with that same first PIN, even after a mismatch.
     */
    private String firstPin = null;

    /**
     * Created in onCreate on the main thread, so the runnables it posts later can update the
     * views.
     */
    private Handler handler = null;

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_lock_pincode);
        getSupportActionBar().setTitle(R.string.title_pincode);

        confirming = false;
        handler = new Handler();

        descriptionView = (TextView) findViewById(R.id.tv_description);
        descriptionView.setText(R.string.pincode_des_draw_first);

        cancelButton = (Button) findViewById(R.id.bt_cancel);

        pinView = (PINView) findViewById(R.id.et_password);
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Runs before each edit; if the field currently holds four characters, its text
                // colour is set back to black.
                String pin = pinView.getText().toString();
                if (!TextUtils.isEmpty(pin) && pin.length() == 4) {
                    pinView.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pin = pinView.getText().toString();
                // Shorter entries are ignored. The later setText("") calls fire this watcher again
                // with empty text, which this check also skips.
                if (!TextUtils.isEmpty(pin) && pin.length() == 4) {
                    if (TextUtils.isEmpty(firstPin)) {
                        firstPin = pin;

                        // The typed digits stay on screen for 500 ms before the prompt changes and
                        // the field is cleared for the confirmation.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                descriptionView.setText(R.string.pincode_des_draw_confirm);
                                pinView.setText("");
                            }
                        }, 500);
                    } else {
                        if (pin.equals(firstPin)) {
                            // Type 2 matches the PIN row, index 2, in the settings list.
                            AppPrefs.setAppLockPasswordType(2);
                            AppPrefs.setAppLockPasswordValue(firstPin);

                            Toast.makeText(
                                    APPLockPincodeActivity.this,
                                    getString(R.string.pc_pin_create_success_toast),
                                    Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(500);

                            // The field is cleared only after the 500 ms delay, so the wrong entry
                            // stays visible until the red error appears.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    descriptionView.setText(R.string.pins_error_do_not_match);
                                    descriptionView.setTextColor(getResources().getColor(R.color.red));
                                    pinView.setText("");
                                }
                            }, 500);
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                APPLockPincodeActivity.this.finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();

        int margin = 0;

        // Uses the same width shares as the pattern screen but without its 246 dp minimum; for a
        // 1080 px portrait screen the margin is 81.
        if (isLandscape()) {
            margin = (int) ((dm.widthPixels * (1 - 0.547)) / 2);
        } else {
            margin = (int) ((dm.widthPixels * (1 - 0.85)) / 2);
        }

        params.setMargins(margin, 0, margin, 0);
        rootLayout.setLayoutParams(params);

        // Show the soft keyboard for the PIN field after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus is enabled here, just before the request, which runs one second after
                // resume.
                pinView.setFocusable(true);
                pinView.setFocusableInTouchMode(true);
                pinView.requestFocus();

                InputMethodManager imm = (InputMethodManager) pinView
                        .getContext().getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinView, 0);
            }
        }, 1000);
    }
}
