/*
 * Blank, title-less activity that starts the VPN when resumed and closes itself once the VPN is
 * on. start records whether the VPN is wanted and launches the activity as a new task. onResume
 * asks VpnUtil to start the VPN, then polls VpnUtil.isVpnOn on a handler with a doubling delay.
 * onActivityResult passes any permission result to VpnUtil and then finishes.
 */
package com.pelsavio.tmmssuite.consumer.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.tracker.BaseActivity;

public class VpnAgentActivity extends BaseActivity {

    private Handler handler;

    /**
     * Delay in milliseconds; it doubles after each failed check and is kept across resumes, so a
     * later onResume starts from the grown value.
     */
    private int retryDelay = 500;

    public VpnAgentActivity() {
        this.handler = new Handler();
    }


    private void scheduleRetry(int delay) {
        try {
            if (handler != null) {
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        if (VpnUtil.isVpnOn()) {
                            finish();
                        } else {
                            // Starting from 500, the posted delays run 500, 1000, … 64000; the
                            // next doubling gives 128000, which is not below 120000, so polling
                            // stops after eight checks, about 127.5 seconds in total.
                            retryDelay *= 2;
                            if (retryDelay < 120 * 1000) {
                                scheduleRetry(retryDelay);
                            }
                        }
                    }
                }, delay);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public static void start(Context context) {
        start(context, false);
    }
    public static void start(Context context, boolean enableVpn) {
        VpnUtil.setTmVpnEnabled(enableVpn);
        Intent intent = new Intent(context, VpnAgentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        Logger.info("VpnAgentActivity", "onActivityResult");
        super.onActivityResult(request, result, data);

        if (VpnUtil.onActivityResult(this, request, result)) {
            Logger.info("VpnAgentActivity", "onVpnDataCallback");
        } else {
            Logger.warn("VpnAgentActivity", "Failed to start VPN service, result: " + result);
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("VpnAgentActivity", "onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_view);
    }

    @Override
    public void onDestroy() {
        Logger.warn("VpnAgentActivity", "onDestroy");
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Pending checks are removed and the handler cleared, so the null check in scheduleRetry
        // posts nothing after destroy.
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("VpnAgentActivity", "onResume");
        VpnUtil.startVpn(this, VpnUtil.getBlockedApps(this));
        if (VpnUtil.isVpnOn()) {
            finish();
        }
        scheduleRetry(retryDelay);
    }
}
