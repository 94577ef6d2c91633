/*
 * Reacts to a broadcast carrying a boolean EXTRA_STATUS, where a missing extra counts as false. It
 * first refreshes the protection notification. On true it cancels the content-shield-off
 * notification and, on Android M or later when the device is VPN-eligible, asks WtpStartup to
 * re-check the VPN after five seconds. On false it posts that notification if needed and stops the
 * VPN.
 */
package com.pelsavio.tmmssuite.consumer.wtp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldUtil;
import com.pelsavio.tmmssuite.consumer.wtp.startup.WtpStartup;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.util.ProtectionNotification;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

public class A11yStatusReceiver extends BroadcastReceiver {
    /**
     * Posts the risk notification only when the WRS setting is on and accessibility is currently
     * off. 8180 is the same id onReceive cancels, so posting and cancelling stay paired.
     */
    public static void notifyContentShieldOff(Context context) {
        if (!WtpSettings.getInstance().isWrsStatus()) {
            return;
        }

        if (!WTPService.isAccessibilityEnabled()) {
            ContentShieldUtil.showRiskNotification(context,
                8180,
                R.string.content_shield_off_notification_title,
                R.string.content_shield_off_notification_desc);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ProtectionNotification.refreshNotification(context);

        if (intent.getBooleanExtra("EXTRA_STATUS", false)) {
            ContentShieldUtil.cancelNotification(context, 8180);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ViewUtil.isVpnEligible(context)) {
                int delayMs = 5000; // 5s
                Logger.info("A11yStatusReceiver", "A11y status changed, delay " + delayMs / 1000 + " seconds to check vpn service ...");
                // The application context is passed because the delayed check runs on a separate
                // thread after onReceive has returned.
                WtpStartup.restartVpnAfter(context.getApplicationContext(), delayMs);
            }
        } else {
            Logger.info("A11yStatusReceiver", "A11y status changed, stop vpn service ...");
            notifyContentShieldOff(context);
            VpnUtil.stopVpn(context);
        }
    }
}
