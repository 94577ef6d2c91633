/*
 * Popup that asks the user about scheduling wifi to close. Yes calls skipReminder, which turns the
 * reminder off. Cancel stores 6 as the wifi closer setting, applies an AppStopTask and sets
 * WifiSettings.enabled to true. dismissState is 0 while the question is unanswered; the back key
 * or onStop in that state also calls skipReminder. onResume sets WifiSettings.enabled to false and
 * marks the popup as unanswered again.
 */
package com.pelsavio.optimizer.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.optimizer.policy.AppStopTask;
import com.pelsavio.optimizer.settings.text.PhoneStrings;
import com.pelsavio.optimizer.alert.WifiSettings;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.tracker.BaseActivity;

public class JAFScheduleWifiReminderActivity extends BaseActivity {
    private Button yesButton;
    private Button cancelButton;
    
    /**
     * 0 means no choice has been handled yet, and 1 means a handler ran. onKeyDown and onStop
     * check it so that leaving without a choice turns the reminder off only once.
     */
    private int dismissState;
    
    private void bindViews() {
        LinearLayout body = (LinearLayout) findViewById(R.id.ll_bg_body_popup);
        body.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_body));
        
        yesButton = (Button) findViewById(R.id.btn_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipReminder();
                
                finish();
            }
        });
        
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleReminder();
                
                finish();
            }
        });
        
        TextView title = (TextView) findViewById(R.id.reminder_title);
        title.setText(PhoneStrings.getInstance(getApplicationContext()).getOptimizeHistoryTypeText());
        
        TextView msg = (TextView) findViewById(R.id.tv_jaf_schedule_wifi_reminder_msg);
        msg.setText(PhoneStrings.getInstance(getApplicationContext()).getWifiReminderText());
    }
    
    private void dismissReminder() {
        skipReminder();
    }
    
    private void skipReminder() {
        WifiSettings.getInstance().setWifiReminder(false);
        dismissState = 1;
    }
    
    private void scheduleReminder() {
        WifiSettings.getInstance().setWifiCloser(6);
        new AppStopTask(getApplicationContext()).apply();
        WifiSettings.enabled = true;
        dismissState = 1;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before any content is set on the window, so it runs ahead of super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.optimizer_jaf_wifi_reminder_dialog);
        
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the popup body visible over the previous
            // screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        bindViews();
        dismissState = 0;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while unanswered counts as skipping the reminder; super then handles the key
        // normally and closes the popup.
        if (keyCode == KeyEvent.KEYCODE_BACK && dismissState == 0) {
            dismissReminder();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onResume() {
        // The flag stays false while the popup is showing; only scheduleReminder sets it back to
        // true.
        WifiSettings.enabled = false;
        dismissState = 0;
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving by another route, such as the home key, without choosing also turns the reminder
        // off; after Yes, Cancel or back the state is 1 and this step is skipped.
        if (dismissState == 0) {
            dismissReminder();
        }
    }
}
