/*
 * Shows a no-connection screen and closes itself once a network comes back. A receiver for
 * connectivity changes is registered in onResume and unregistered in onPause, so it listens only
 * while the screen is in the foreground. When the active network reports connected, it sends a
 * custom connectivity broadcast for other parts of the app and finishes. The settings button opens
 * Wi-Fi settings, and Back returns to the main entry screen.
 */
package com.pelsavio.socialprivacyscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.BaseActivity;

public class NoNetworkActivity extends BaseActivity {

    /**
     * Network Status Observer
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each connectivity broadcast is checked against the current active network. A null
            // NetworkInfo means there is no network at all, so nothing happens.
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {

                Logger.log("network is back");
                //Notify that the network is connected again
                sendBroadcast(new Intent("com.pelsavio.network.action.connectivity"));
                //Network is recovered, kill self
                NoNetworkActivity.this.finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The main screen is started before the default handling finishes this activity, so Back
        // lands on it.
        startActivity(new Intent(this, TmmsSuiteComMainEntry.class));
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        
        findViewById(R.id.go_to_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws, so this must stay paired with
        // the registration in onResume.
        unregisterReceiver(mConnReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
    }
}
