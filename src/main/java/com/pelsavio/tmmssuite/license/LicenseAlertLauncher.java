/*
 * Decides whether to show the licence alert dialog and starts it when due. Logged-in users with
 * auto renew get no alert, and neither does a missing licence record; otherwise the expiry day
 * count from PromotionConfig is matched against trigger values that depend on the provider mode. A
 * match starts LicenseAlertDialog carrying the licence type and the day count.
 */
package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.PromotionConfig;

public class LicenseAlertLauncher {
    public static void showLicenseAlertIfNeeded(Context context) {
        NetworkJobManager pref =
            NetworkJobManager.getInstance(context);

        // no alert for logged-in users with auto renew
        if (pref.isLogin()
            && pref.isAutoRenew()) {
            return;
        }

        NetworkJobManager.LicenseInformation licenseStatus = PromotionConfig.getLicenseInformation(context);
        if (licenseStatus == null) {
            return;
        }

        int expireDays = PromotionConfig.getExpireDays(licenseStatus);
        boolean show = false;
        // In CESSP2 mode only a count of 0 triggers; otherwise both 0 and -8 do, so a count of 5
        // shows nothing in either mode.
        if (ProviderConfig.isCESSP2()) {
            if (expireDays == 0) {
                show = true;
            }
        } else {
        	if (expireDays == 0
        			|| expireDays == -8) {
        			show = true;
        		}
        }

        if (show) {
            Intent intent = new Intent();
            intent.putExtra("LICENSE_STATUS",
                            licenseStatus.bizType);
            intent.putExtra("LICENSE_EXPIRE_DAY",
                    expireDays);
            intent.setClass(context, LicenseAlertDialog.class);
            // Needed because the caller's context need not be an Activity, and Android requires a
            // new task when an activity is started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
