/*
 * Report helpers that pick the upgrade screen and compute when the next weekly report is due. They
 * also show a toast naming the report feature that was just turned on. The upgrade screen depends
 * on the free-trial state from remote config and on the provider configuration. The timestamp is
 * anchored to a Sunday at 10:00 in the device's default calendar.
 */
package com.pelsavio.appreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ReportHelper {
    /**
     * Free-trial users go to the premium purchase screen. Other users go to InputAKActivity when
     * ProviderConfig.isCESSP2() is true and to ExtendProtection otherwise, and both of those get
     * the premium-features extra.
     */
    public static void launchUpgradeScreen(Context context) {
        Intent intent;
        if (RemoteConfigManager.isInFreeTrial(context)) {
            intent = new Intent(context, PremiumFeaturesPurchaseActivity.class);
        } else {
            Class<? extends Activity> nextActivity = InputAKActivity.class;
            if (!ProviderConfig.isCESSP2()) {
                nextActivity = ExtendProtection.class;
            }
            intent = new Intent(context, nextActivity);
            intent.putExtra("intent_extra_from_premium_features", true);
        }
        context.startActivity(intent);
    }

    /**
     * With getOneMoreWeek false the result is simply now plus 14 days. Otherwise it finds "this
     * Sunday" at 10:00, moves a week ahead if now is already past it, and adds 14 days. For
     * example, on a Wednesday at 15:00 with a Sunday-first week, this Sunday is three days back,
     * so the result is next Sunday 10:00 plus 14 days.
     */
    public static long getNextReportTimestamp(boolean getOneMoreWeek) {
        // calculate the next week report at Sunday 10:00am
        Calendar calendar = Calendar.getInstance();

        long curSystemTime = calendar.getTimeInMillis();
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        int curDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // This is today at 10:00:00 rather than the current time; milliseconds are left as they
        // were.
        long clickTimeMillis = calendar.getTimeInMillis();

        long thisSundayTimestamp;
        //either firstDayOfWeek is sunday or curDayOfWeek is sunday
        if (firstDayOfWeek == Calendar.SUNDAY) {
            // With a Sunday-first week, DAY_OF_WEEK minus one is the number of days since Sunday,
            // so this steps back to the Sunday that began the current week. Wednesday (4) goes
            // back three days.
            thisSundayTimestamp = calendar.getTimeInMillis() - (curDayOfWeek - 1) * 24 * 60 * 60 * 1000;
        } else if (curDayOfWeek == Calendar.SUNDAY) {
            thisSundayTimestamp = clickTimeMillis;
        } else {
            // the coming Sunday
            thisSundayTimestamp = calendar.getTimeInMillis() + (8 - curDayOfWeek) * 24 * 60 * 60 * 1000;
        }

        long time = curSystemTime;
        if (getOneMoreWeek) {
            time = curSystemTime >= thisSundayTimestamp ?
                    thisSundayTimestamp + TimeUnit.DAYS.toMillis(7) : thisSundayTimestamp;
        }

        return time + TimeUnit.DAYS.toMillis(14);
    }

    /**
     * Feature types 1 to 6 map to the browsing, email, social, banking, Wi-Fi and other card
     * titles. Any other value formats the toast with an empty name.
     */
    public static void showFeatureEnabledToast(Context context, int featureType) {
        String name = "";
        switch (featureType) {
            case 1:
                name = context.getResources().getString(R.string.report_browsing_card_title);
                break;
            case 2:
                name = context.getResources().getString(R.string.report_email_card_title);
                break;
            case 3:
                name = context.getResources().getString(R.string.report_social_card_title);
                break;
            case 4:
                name = context.getResources().getString(R.string.report_banking_card_title);
                break;
            case 5:
                name = context.getResources().getString(R.string.report_wifi_card_title);
                break;
            case 6:
                name = context.getResources().getString(R.string.report_wtp_other_card_title);
                break;
            default:
                break;
        }

        String show = String.format(context.getResources().getString(R.string.report_feature_enable_success_toast), name);
        Toast.makeText(context, show, Toast.LENGTH_SHORT).show();
    }
}
