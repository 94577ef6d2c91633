/*
 * Invites the user to turn on fingerprint unlock for the package named by the "source" extra, with
 * that feature's name in the title and tip. Accepting stores the preference, locks both controls,
 * fades in the activated icon and finishes one second later. Declining finishes at once. onDestroy
 * removes the pending delayed finish.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.trendvpn.R;

public class FingerprintTutorialActivity extends TrackedActivity {

    private TextView titleView;
    private TextView tipView;
    private Button useButton;
    private TextView notNowView;
    private String source = "";
    private String sourceName = "";
    /**
     * Runs the delayed finish after the accept button; onDestroy clears it so the runnable cannot
     * fire on a destroyed activity.
     */
    private Handler handler = new Handler();
    private ImageView iconView;

    private void initViews() {
        source = getIntent().getStringExtra("source");
        // Looked up before the null check, so PackageUtils.getAppName also receives a null or
        // empty source; only the last branch below uses the result.
        sourceName = PackageUtils.getAppName(source);

        String displayName = null;
        // A null or empty source falls back to this app's own name for both format strings.
        if (source == null || source.isEmpty()) {
            displayName = getString(R.string.app_name);
        }
        else {
            // The built-in ids map to this app, parental controls or anti-theft titles; any other
            // package shows its own app name.
            if (source.equals("com.pelsavio.tmms.self")) {
                displayName = getString(R.string.app_name);
            }
            else if (source.equals("com.pelsavio.tmms.pc")) {
                displayName = getString(com.pelsavio.tmmspersonal.apac.R.string.parental_controls);
            }
            else if (source.equals("com.pelsavio.tmms.ldp")) {
                displayName = getString(com.pelsavio.tmmspersonal.apac.R.string.antitheft_title);
            }
            else {
                displayName = sourceName;
            }
        }

        titleView = (TextView) findViewById(com.pelsavio.tmmspersonal.apac.R.id.tv_fingerprint_tutorial_title);
        // Both the title and tip formats take the display name as their only argument.
        String title = String.format(getString(com.pelsavio.tmmspersonal.apac.R.string.fingerprint_tutorial_title), displayName);
        titleView.setText(title);

        tipView = (TextView) findViewById(com.pelsavio.tmmspersonal.apac.R.id.tv_fingerprint_tutorial_tip_one);
        tipView.setText(String.format(getString(com.pelsavio.tmmspersonal.apac.R.string.fingerprint_unlock_hint), displayName));

        iconView = (ImageView) findViewById(com.pelsavio.tmmspersonal.apac.R.id.img_fingerprint_icon);
        useButton = (Button) findViewById(com.pelsavio.tmmspersonal.apac.R.id.btn_use_fingerprint);

        notNowView = (TextView) findViewById(com.pelsavio.tmmspersonal.apac.R.id.tv_not_now);
    }

    private void bindListeners() {
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before the animation, so the choice stands even if the
                // user leaves during the one-second delay.
                AppPrefs.setUseFingerprintForUnlock(true);
                // Both controls are disabled so a second tap or a "not now" tap cannot act while
                // the delayed finish is pending.
                useButton.setEnabled(false);

                notNowView.setEnabled(false);
                notNowView.setTextColor(getResources().getColor(com.pelsavio.tmmspersonal.apac.R.color.scan_percent_blue_transparent));

                iconView.setImageResource(com.pelsavio.tmmspersonal.apac.R.drawable.img_fingerprint_activated);
                Animation animation = AnimationUtils.loadAnimation(FingerprintTutorialActivity.this, com.pelsavio.tmmspersonal.apac.R.anim.alpha_in);
                iconView.startAnimation(animation);

                // The 1000 ms delay leaves time for the alpha_in animation on the activated icon.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        });

        notNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.pelsavio.tmmspersonal.apac.R.layout.activity_fingerprint_tutorial);
        initViews();

        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, including the delayed finish.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
