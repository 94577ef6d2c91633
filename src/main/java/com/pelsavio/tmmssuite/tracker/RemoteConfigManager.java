/*
 * Loads A/B test values from Firebase Remote Config into a static map and exposes typed getters
 * over it. fetchConfig builds a manager, whose constructor applies in-app defaults and copies the
 * current values, and then starts a fetch. On success the fetch refreshes the map, mirrors each
 * value into the shared REMOTE_CONFIG_VALUES store, schedules the retention alarm and starts the
 * prediction test. The getters read only the map, so before any manager is built they see null and
 * fall back to their own defaults.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.alarmcheck.AlarmScheduler;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.main.ui.MainActivity;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigManager extends TrackerBase {
    private static final String LOG_TAG = "ABTest";

    /**
     * Only these keys are copied into configValues; a new remote key needs an entry here before
     * any getter can see it.
     */
    private static final String[] REMOTE_CONFIG_KEYS = { "footer_color", "sku_highlight", "retention", "iap_purchase_item", "wifi_checker_switcher",
            "pwp_promotion", "chat_support", "wtp_scam_match_rate", "wtp_scam_block", "prediction_enable"
    };

    /**
     * Shared by every instance and every static getter; it is cleared and refilled on construction
     * and on each successful fetch.
     */
    private static Map<String, String> configValues = new HashMap<>();

    /**
     * Makes scheduleRetentionAlarm act at most once per process, even across several fetches.
     */
    private static boolean retentionScheduled = false;

    private FirebaseRemoteConfig remoteConfig = null;

    /**
     * Parsed footer colors; secondaryColor stays white when the config gives only one color.
     */
    public static class FooterColors {
        public int primaryColor;
        public int secondaryColor = Color.WHITE;
    }

    /**
     * getInstance throws IllegalStateException when Firebase is not initialized; remoteConfig then
     * stays null and every later use of it is skipped.
     */
    private RemoteConfigManager() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (IllegalStateException e) {
            Logger.info(LOG_TAG, "FirebaseRemoteConfig.getInstance exception");
        }

        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        if (remoteConfig != null) {
            remoteConfig.setConfigSettings(remoteConfigSettings);
        }

        if (remoteConfig != null) {
            // Defaults from the abtest_config XML are set before loading, so keys never fetched
            // still return their in-app default.
            remoteConfig.setDefaults(R.xml.abtest_config);
            loadConfigValues();
        }
    }

    public static void fetchConfig(final Context context) {
        // Records the first launch only once; scheduleRetentionAlarm counts retention hours from
        // this time.
        if (AppPrefs.getFirstLaunchTime() <= 0) {
            AppPrefs.setFirstLaunchTime(System.currentTimeMillis());
        }
        // A fresh manager per call re-applies the defaults and reloads configValues before the
        // fetch starts.
        final RemoteConfigManager manager = new RemoteConfigManager();
        manager.fetchRemoteConfig(context, new FetchCallback() {
            @Override
            public void onFetchSucceeded() {
                Logger.debug(LOG_TAG, "Succeeded to fetch remote config");
                configValues.clear();
                for (String key : REMOTE_CONFIG_KEYS) {
                    String value = manager.getRemoteConfig().getString(key);
                    Logger.debug(LOG_TAG, "Succeeded to fetch remote config " + key + "=" + value);
                    configValues.put(key, value);
                    // Each value is also copied into the map kept by AppContextProvider under
                    // REMOTE_CONFIG_VALUES.
                    AppContextProvider.get(AppContextHolder.REMOTE_CONFIG_VALUES).put(key, value);
                }

                scheduleRetentionAlarm(context);
                startPredictionIfEnabled(context);

                // The success event is tracked only when fetchConfig was given a MainActivity.
                if (context != null && context instanceof MainActivity) {
                    ((MainActivity) context).trackEvent("Succeeded to fetch config");
                }
            }

            @Override
            public void onFetchFailed() {
                Logger.error(LOG_TAG, "Failed to fetch remote config.");
            }
        });
    }

    private void fetchRemoteConfig(final Context context, final FetchCallback callback) {
        if (remoteConfig == null) return;
        boolean developerMode = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();
        // Values are cached for 3600 seconds (one hour) unless developer mode is on, and the
        // constructor switches developer mode off.
        long cacheExpiration = developerMode ? 0 : 3600;

        Task<Void> task = remoteConfig.fetch(cacheExpiration);
        if (callback != null) {
            OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Fetched values take effect only after activateFetched, which must run
                        // before the callback reads them.
                        remoteConfig.activateFetched();
                        callback.onFetchSucceeded();
                    } else {
                        callback.onFetchFailed();
                    }
                }
            };
            // With an Activity the listener is activity-scoped and is removed when that activity
            // stops, so a late result may never arrive; any other context gets a plain listener.
            if (context != null && context instanceof Activity) {
                task.addOnCompleteListener((Activity) context, listener);
            } else {
                task.addOnCompleteListener(listener);
            }
        }
    }

    /**
     * Returns null for empty input or none in any letter case; otherwise splits on runs of
     * semicolons and whitespace, e.g. "#FF0000; #FFFFFF" gives ["#FF0000", "#FFFFFF"].
     */
    private static String[] splitValues(final String rawValues) {
        if (TextUtils.isEmpty(rawValues) || rawValues.equalsIgnoreCase("none")) {
            return null;
        }

        return rawValues.trim().split("[;\\s]+");
    }

    public static boolean isOptOutTrial() {
        Logger.trace("isOptOutTrial item:" + getOptOutItem());
        // The opt-out trial applies only while ProviderConfig.isFeatureDDisabled() is true and
        // iap_purchase_item names an item.
        if (!ProviderConfig.isFeatureDDisabled()) {
            return false;
        }
        return !getOptOutItem().isEmpty();
    }

    public static int getTrialMessageRes(final Context context) {
        return RemoteConfigManager.isInFreeTrial(context) ? R.string.premium_start_free_trial : R.string.premium_expired;
    }

    public static String getOptOutItem() {
        // An empty, missing or none value yields an empty string; anything else is returned
        // trimmed.
        final String rawValues = configValues.get("iap_purchase_item");
        if (TextUtils.isEmpty(rawValues) || rawValues.equalsIgnoreCase("none")) {
            return "";
        }
        return rawValues.trim();
    }

    public static int getRenewMessageRes(final Context context) {
        return R.string.health_check_activity_device_scan_text_renew_2use_premium_features;
    }

    public static long getRetentionHours() {
        final String rawValues = configValues.get("retention");
        // 0L is passed to ViewUtil.parseLong as the default; a result of 0 or less makes
        // scheduleRetentionAlarm do nothing.
        return ViewUtil.parseLong(rawValues, 0L);
    }

    public static FooterColors getFooterColors() {
        String rawColors = configValues.get("footer_color");
        Logger.debug(LOG_TAG, "footer_color: " + rawColors);
        String[] colorList = splitValues(rawColors);
        // Returns null when no color is configured or a string fails Color.parseColor, e.g.
        // "#12345"; callers then keep their own footer colors.
        if (colorList == null || colorList.length < 1) {
            return null;
        }
        FooterColors colors = new FooterColors();
        try {
            colors.primaryColor = Color.parseColor(colorList[0]);
            if (colorList.length >= 2) {
                colors.secondaryColor = Color.parseColor(colorList[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return colors;
    }

    public static boolean isInFreeTrial(Context context) {
        // True only for an opt-out trial user who is still in trial and has no valid license;
        // getTrialMessageRes chooses the free-trial text from this.
        return RemoteConfigManager.isOptOutTrial()
                && NetworkJobManager.getInstance(context).isTrial()
                && !LicenseFacade.isLicenseValid(context);
    }

    public static synchronized void scheduleRetentionAlarm(Context context) {
        long lastTime = getRetentionHours();
        // Skips when retention is 0 or less, the context is null, or the alarm has already been
        // handled.
        if (lastTime <= 0 || context == null || retentionScheduled) return;

        Logger.info(LOG_TAG, "Retention after " + lastTime + " hours since first launching");
        long firstLaunchTime = AppPrefs.getFirstLaunchTime();
        // E.g. retention 48 and first launch at T give T + 172,800,000 ms minus now; if that
        // moment has passed nothing is scheduled, but the flag is still set, so later fetches do
        // not retry.
        long remainingTime = firstLaunchTime + lastTime * 60 * 60 * 1000 - System.currentTimeMillis();
        Logger.info(LOG_TAG, "Retention after " + remainingTime / 1000 / 60 + " minutes since now");
        if (remainingTime > 0) {
            long futureTime = firstLaunchTime + lastTime * 60 * 60 * 1000;
            Logger.info(LOG_TAG, "setAlarmCheckForRetention at " + futureTime);
            AlarmScheduler.scheduleRetentionCheck(context, futureTime);
        }

        retentionScheduled = true;
    }

    public static boolean isPwpPromotionEnabled() {
        String raw = configValues.get("pwp_promotion");
        Logger.debug(LOG_TAG, "pwp_promotion: " + raw);
        // Empty or missing means enabled; otherwise Boolean.parseBoolean is used, so any text
        // other than true, in any letter case, turns it off.
        return TextUtils.isEmpty(raw) ? true : Boolean.parseBoolean(raw);
    }

    public static synchronized void startPredictionIfEnabled(Context context) {
        if (isPredictionEnabled()) {
            FirebaseEventTracker firebaseEventTracker = FirebaseEventTracker.getInstance(context);
            firebaseEventTracker.logPredictionTest();
        }
    }

    public static boolean isChatSupportEnabled() {
        String raw = configValues.get("chat_support");
        Logger.debug(LOG_TAG, "chat_support: " + raw);
        // Follows the same rule as pwp_promotion: enabled by default, and off for any text other
        // than true.
        return TextUtils.isEmpty(raw) ? true : Boolean.parseBoolean(raw);
    }

    public static void showRetentionNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        Intent intent = new Intent(context.getApplicationContext(), TrackedLauncher.class);
        intent.putExtra("Trigger", 21);
        // FLAG_UPDATE_CURRENT makes a repeat call reuse the pending intent with request code 108
        // and replace its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 108, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL");
        builder = ViewUtil.applyStyle(ViewUtil.AlertLevel.NOTIFICATION, builder, context);

        String title = "";
        String text = "";
        // The _im texts are chosen when the content shield feature is available but the
        // WtpSettings WRS status is off or the WTPService accessibility service is disabled;
        // otherwise the general texts are used.
        if (FeatureGate.checkFeature(context, FeatureGate.FeatureType.CONTENT_SHIELD)
                && (!WtpSettings.getInstance().isWrsStatus() || !WTPService.isAccessibilityEnabled())) {
            title = context.getString(R.string.retention_notification_title_im);
            text = context.getString(R.string.retention_notification_desc_im);
        } else {
            title = context.getString(R.string.retention_notification_title);
            text = context.getString(R.string.retention_notification_desc);
        }
        builder = ViewUtil.setContent(builder, title, text, pendingIntent);
        Notification notification = builder.build();
        // Auto-cancel removes the notification once it is tapped; the fixed id 26418 makes each
        // new notification replace the previous one.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(26418, notification);
    }

    public static boolean isWifiCheckerEnabled() {
        String raw = configValues.get("wifi_checker_switcher");
        Logger.debug(LOG_TAG, "wifi_checker_switcher: " + raw);
        // Off when missing; ViewUtil.parseBoolean also gets false as its default.
        return TextUtils.isEmpty(raw) ? false : ViewUtil.parseBoolean(raw, false);
    }

    public static double getWtpScamMatchRate() {
        String raw = configValues.get("wtp_scam_match_rate");
        Logger.debug(LOG_TAG, "wtp_scam_match_rate: " + raw);
        // A missing value gives 0.5, and ViewUtil.parseDouble also gets 0.5 as its default.
        return TextUtils.isEmpty(raw) ? 0.5 : ViewUtil.parseDouble(raw, 0.5);
    }

    public static boolean isWtpScamBlockEnabled() {
        String raw = configValues.get("wtp_scam_block");
        Logger.debug(LOG_TAG, "wtp_scam_block: " + raw);
        return TextUtils.isEmpty(raw) ? false : ViewUtil.parseBoolean(raw, false);
    }

    public static boolean isPredictionEnabled() {
        String raw = configValues.get("prediction_enable");
        Logger.debug(LOG_TAG, "prediction_enable: " + raw);
        // Off by default; startPredictionIfEnabled checks this after each successful fetch.
        return TextUtils.isEmpty(raw) ? false : ViewUtil.parseBoolean(raw, false);
    }

    private void loadConfigValues() {
        configValues.clear();
        for (String key : REMOTE_CONFIG_KEYS) {
            // Reads whatever values remoteConfig currently holds, either defaults or the last
            // activated values, and replaces the map with them.
            String value = remoteConfig.getString(key);
            Logger.debug(LOG_TAG, "Succeeded to get config " + key + "=" + value);
            configValues.put(key, value);
        }
    }

    private FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }
}
