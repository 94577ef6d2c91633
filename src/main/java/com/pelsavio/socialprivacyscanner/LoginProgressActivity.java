/*
 * Shows a title-less progress screen while a login runs and reacts to broadcasts that carry a
 * "message" extra. A receiver is created in onCreate and unregistered in onDestroy. Depending on
 * the message, it either swaps the status title text or closes the screen. Pressing back sends a
 * local "action_cancel_scan" broadcast before closing. Each resume checks connectivity and opens
 * NoNetworkActivity when no network is connected.
 */
package com.pelsavio.socialprivacyscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;

public class LoginProgressActivity extends BaseActivity {
    /**
     * Set in onCreate and used only by onBackPressed to send the cancel broadcast.
     */
    private LocalBroadcastManager mLbm;
    /**
     * Registered in onCreate and unregistered in onDestroy; these two calls must stay paired, or
     * the receiver leaks or unregistering throws.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public void onBackPressed() {
        // Lets other components listening on the local broadcast manager stop the scan before this
        // screen closes.
        Intent i = new Intent("action_cancel_scan");
        mLbm.sendBroadcast(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.pelsavio.socialprivacyscanner.LoginProgressActivity");
        // Window features must be requested before any content is added, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate & registerReceiver");
        setContentView(R.layout.activity_login_dialog);
        mLbm = LocalBroadcastManager.getInstance(this);
        // The receiver is registered through the activity context rather than mLbm, so it receives
        // app-wide broadcasts whose action is Intent.ACTION_MAIN.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                // A broadcast without the extra is treated like a dismissal.
                if (message == null) {
                    finish();
                    Logger.error("No message in the intent");
                    return;
                }

                // Only "privacy" and "fetching_settings" keep the screen open and change
                // status_title; "dismiss" and any other text close it.
                if (message.equals("dismiss")) {
                    finish();
                } else if (message.equals("privacy")) {
                    TextView tv = (TextView) findViewById(R.id.status_title);
                    tv.setText(R.string.login_privacy_now);
                } else if (message.equals("fetching_settings")) {
                    TextView tv = (TextView) findViewById(R.id.status_title);
                    tv.setText(R.string.login_fetching_settings);
                } else {
                    finish();
                }
                Logger.debug(message);
            }
        };
        registerReceiver(mReceiver, filter);
        FirebaseEventTracker.getInstance(this).setCurrentScreenByKey(this, getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        Logger.debug("onDestroy & unregisterReceiver");
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.pelsavio.socialprivacyscanner.LoginProgressActivity");
        super.onResume();
        Logger.debug("onResume");
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so both null and
        // disconnected lead to NoNetworkActivity.
        if (networkInfo == null || !networkInfo.isConnected()) {
            startActivity(new Intent(this, NoNetworkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.pelsavio.socialprivacyscanner.LoginProgressActivity");
        super.onStart();
    }
}
