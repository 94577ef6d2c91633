/*
 * Shows a one-time tips overlay above the main screen and records that first use is done when it
 * closes. A static reference tracks the showing instance so other code can close it through
 * dismissExisting. onCreate sets that reference only when the main entry's current activity exists
 * and is not finishing; closeTips and onDestroy clear it. The Done button and Back both go through
 * closeTips.
 */
package com.pelsavio.tmmssuite.consumer.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class FirstTimeTipsActivity extends BaseActivity {
    private static final String TAG = LogTagUtil.getTag(FirstTimeTipsActivity.class);

    private static FirstTimeTipsActivity instance = null;

    /**
     * Synchronized on the class; finishes the tracked instance unless it is already finishing, and
     * clears the reference either way.
     */
    public synchronized static void dismissExisting() {
        if (instance != null && !instance.isFinishing()) {
            instance.finish();
        }
        instance = null;
    }

    @SuppressLint("NewApi")
    private void initViews() {
        setContentView(R.layout.first_time_tips);
        Context context = getApplicationContext();
        TextView menuAssistDescriptionTextView = (TextView) findViewById(R.id.tv_menu_assist);
        TextView menuAssistDescriptionWithoutOverflowTextView = (TextView) findViewById(R.id.tv_menu_assist_no_overflow);
        // With a hardware menu key there is no overflow icon, so the overflow text and icon are
        // hidden and the alternative text is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ViewConfiguration.get(context).hasPermanentMenuKey()) {
            ImageView menuOverflowIcon = (ImageView) findViewById(R.id.iv_bar_overflow);
            menuAssistDescriptionTextView.setVisibility(View.GONE);
            menuOverflowIcon.setVisibility(View.GONE);
            menuAssistDescriptionWithoutOverflowTextView.setVisibility(View.VISIBLE);
        }

        Button doneButton = (Button) findViewById(R.id.btn_tips_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTips();
            }
        });
    }

    /**
     * Marks first use done before finishing, so the tips count as seen whether closed by the
     * button or by Back.
     */
    private void closeTips() {
        Logger.info(TAG, "Close the first time tips page...");
        AppPrefs.markFirstUseDone();
        finish();
        instance = null;
    }

    @Override
    public void onBackPressed() {
        closeTips();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "Open the first time tips page...");
        ViewUtil.setupWindow(this);
        Activity parentActivity = TmmsSuiteComMainEntry.getCurrentActivity();
        // Without a live main screen the tips close at once, before instance is set, so
        // dismissExisting never sees this activity.
        if (parentActivity == null || (parentActivity != null && parentActivity.isFinishing())) {
            finish();
            return;
        }
        instance = this;
        initViews();
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if it still points here, so a newer instance is not forgotten.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
