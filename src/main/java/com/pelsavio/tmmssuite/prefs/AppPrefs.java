/*
 * Static access point for the app's persisted settings, counters, flags and timestamps, all kept
 * in one private SharedPreferences file named "share_preference". init must run before any other
 * method, because it fills the static fields that every accessor reads. Most accessors go through
 * a PreferenceProxy built over that same SharedPreferences instance, using its edit()/save()
 * chain. A few, such as the help-improve and MPA crash values, write the raw SharedPreferences
 * with a synchronous commit. Some methods layer logic over plain values: a counter-indexed list,
 * three time-limited slots, first-read seeding, and permission-group keys.
 */
package com.pelsavio.tmmssuite.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.store.PreferenceProxy;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.CipherUtil;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Cannot be instantiated; every member is static, so all callers in the process share one backing
 * file and one set of handles.
 */
public class AppPrefs {
    /**
     * Log tag built from this class, used by the debug line in isLocked.
     */
    private static final String TAG = LogTagUtil.getTag(AppPrefs.class);

    /**
     * Application context captured by init and kept for the life of the process; isSimWatchOn and
     * resolvePermissionGroup read it, and only resolvePermissionGroup checks it for null first.
     */
    private static Context appContext;

    /**
     * Private constructor so the static-only class is never instantiated.
     */
    private AppPrefs() {
    }

    /**
     * Key name handed to CipherUtil.encrypt by setEncryptedPassword before the password is
     * written.
     */
    private static String keyName = "YOUR_CIPHER_KEY";
    /**
     * Raw handle used by the methods that commit directly instead of going through the proxy; null
     * until init runs.
     */
    private static SharedPreferences prefs = null;

    /**
     * Proxy wrapping the same prefs handle; most getters and setters dereference it, so calling
     * them before init throws a NullPointerException.
     */
    private static PreferenceProxy store = null;

    /**
     * Must be called once before any accessor. Taking the application context keeps the static
     * field from holding an Activity or Service. Calling it again replaces both handles with fresh
     * ones over the same file name.
     */
    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        prefs = appContext.getSharedPreferences("share_preference",
                Context.MODE_PRIVATE);

        // The proxy gets the same file name and the same SharedPreferences instance, so proxy
        // reads and raw reads refer to one underlying file.
        store = new PreferenceProxy("share_preference", prefs);
    }

    /**
     * Writes false rather than removing the key, so getFirstUse reads false afterwards instead of
     * falling back to its true default.
     */
    public static void markFirstUseDone() {
        store.edit().putBoolean("is_first_use", false).save();
    }

    /**
     * True is passed as the default, so a fresh install with no stored value reads as a first use
     * until markFirstUseDone runs.
     */
    public static boolean getFirstUse() {
        return store.getBoolean("is_first_use", true);
    }

    public static void setFirstUseCs(boolean isFirst) {
        store.edit().putBoolean("first_use_cs", isFirst).save();
    }

    public static boolean getFirstUseCs() {
        return store.getBoolean("first_use_cs", true);
    }

    /**
     * Reads before writing, so once the flag is false, repeat calls skip the edit and save
     * entirely.
     */
    public static void markPatternUpdated() {
        if (getPatternNeverUpdated()) {
            store.edit().putBoolean("pattern_never_updated", false).save();
        }
    }

    /**
     * True is the default, so the pattern counts as never updated until markPatternUpdated has run
     * once.
     */
    public static boolean getPatternNeverUpdated() {
        return store.getBoolean("pattern_never_updated", true);
    }

    public static void setEasyActivation(String status) {
        store.edit().putString("easy_activation", status).save();
    }

    /**
     * Passes an empty string as the default, so callers should test for emptiness rather than
     * null.
     */
    public static String getEasyActivation() {
        return store.getString("easy_activation", "");
    }

    public static void setMigratedToCs(boolean migrated) {
        store.edit().putBoolean("migrated_to_cs", migrated).save();
    }

    public static boolean getMigratedToCs() {
        return store.getBoolean("migrated_to_cs", false);
    }

    public static void setFirstLogOnTime(Long value) {
        store.edit().putLong("first_log_on_time", value).save();
    }

    /**
     * -1 is the default and cannot be a real epoch time, so callers can tell that no log-on time
     * has been recorded yet.
     */
    public static long getFirstLogOnTime() {
        return store.getLong("first_log_on_time", -1L);
    }

    public static void setAirPlaneModeOn(boolean bOn) {
        store.edit().putBoolean("air_plane_mode_on", bOn).save();
    }

    /**
     * One-way marker: it writes true and no method here writes the key back to false.
     */
    public static void markTrackUpgrade() {
        store.edit().putBoolean("track_upgrade", true).save();
    }

    public static boolean getTrackUpgrade() {
        return store.getBoolean("track_upgrade", false);
    }

    public static boolean getYamatoIncompatible() {
        return store.getBoolean("yamato_incompatible", false);
    }

    public static void setYamatoRebootDevice(boolean doReboot) {
        store.edit().putBoolean("yamato_reboot_device", doReboot).save();
    }

    public static boolean getYamatoRebootDevice() {
        return store.getBoolean("yamato_reboot_device", false);
    }

    public static void markAppManFirstUseDone() {
        store.edit().putBoolean("is_app_man_first_use", false).save();
    }

    public static boolean getAppManFirstUse() {
        return store.getBoolean("is_app_man_first_use", true);
    }

    public static void setCandidateResolverActivity(String candidate) {
        store.edit().putString("candidate_ResolverActivity", candidate).save();
    }

    /**
     * Null is the default here, unlike the empty-string defaults used for most other string keys.
     */
    public static String getCandidateResolverActivity() {
        return store.getString("candidate_ResolverActivity", null);
    }

    public static void setIapQueryResult(boolean value) {
        store.edit().putBoolean("iap_query_result", value).save();
    }

    public static boolean getIapQueryResult() {
        return store.getBoolean("iap_query_result", false);
    }

    public static void setAppManDownAppNum(int value) {
        store.edit().putInt("app_man_down_app_num", value).save();
    }

    /**
     * -1 means no count has been stored, which separates "never measured" from a real count of
     * zero.
     */
    public static int getAppManDownAppNum() {
        return store.getInt("app_man_down_app_num", -1);
    }

    public static void setAppManDownAppSize(long value) {
        store.edit().putLong("app_man_down_app_size", value).save();
    }

    public static long getAppManDownAppSize() {
        return store.getLong("app_man_down_app_size", -1L);
    }

    public static void setAppManApkNum(int value) {
        store.edit().putInt("app_man_apk_num", value).save();
    }

    public static int getAppManApkNum() {
        return store.getInt("app_man_apk_num", -1);
    }

    public static void setAppManApkSize(long value) {
        store.edit().putLong("app_man_apk_size", value).save();
    }

    /**
     * Appends to a list kept as numbered keys plus a size counter. With a stored size of 2, the
     * value goes to "wifi_check_diad2" and the size becomes 3, both in one save. Duplicates are
     * not checked, so adding the same value twice uses two slots.
     */
    public static void addWifiCheckDiad(String bssid) {
        int size = store.getInt("wifi_check_diad_size", 0);

        store.edit().putString("wifi_check_diad" + size, bssid)
                .putInt("wifi_check_diad_size", ++size).save();
    }

    public static long getAppManApkSize() {
        return store.getLong("app_man_apk_size", -1L);
    }

    /**
     * Linear scan over the numbered keys written by addWifiCheckDiad, stopping at the first match.
     * An index whose key is missing reads as the empty default. With a size of 0 the loop never
     * runs and the result is false.
     */
    public static boolean containsWifiCheckDiad(String bssid) {
        boolean save = false;

        int size = store.getInt("wifi_check_diad_size", 0);
        for (int i = 0; i < size; ++i) {
            // Calls equals on the stored value, not on bssid, so a null argument gives false
            // instead of throwing.
            if (store.getString("wifi_check_diad" + i, "").equals(bssid)) {
                save = true;
                break;
            }
        }

        return save;
    }

    public static void setAlertWindowAndUsageAccess(boolean value) {
        store.edit().putBoolean("alert_window_and_usage_access", value).save();
    }

    public static boolean getAlertWindowAndUsageAccess() {
        return store.getBoolean("alert_window_and_usage_access", false);
    }

    /**
     * Write-only flag in this class; no matching getter reads it here.
     */
    public static void setHaveAllPermission(boolean value) {
        store.edit().putBoolean("have_all_permission", value).save();
    }

    public static void setFirstUseUninstallProtection(boolean value) {
        store.edit().putBoolean("is_first_use_uninstall_protection", value).save();
    }

    public static boolean getFirstUseUninstallProtection() {
        return store.getBoolean("is_first_use_uninstall_protection", true);
    }

    public static void setFirstShowFeatureDemoTip(boolean value) {
        store.edit().putBoolean("first_show_feature_demo_tip", value).save();
    }

    public static boolean getFirstShowFeatureDemoTip() {
        return store.getBoolean("first_show_feature_demo_tip", true);
    }

    public static void setPastDayForFeatureDemo(int pastDay) {
        store.edit().putInt("past_day_for_feature_demo", pastDay).save();
    }

    /**
     * Defaults to 1, not 0, so an unset value already reads as one past day.
     */
    public static int getPastDayForFeatureDemo() {
        return store.getInt("past_day_for_feature_demo", 1);
    }

    public static void setCurrentDayForFeatureDemo(long firstDay) {
        store.edit().putLong("current_day_for_feature_demo", firstDay).save();
    }

    public static long getCurrentDayForFeatureDemo() {
        // Zero is the default, which callers can read as "no day recorded yet".
        return store.getLong("current_day_for_feature_demo", 0);
    }

    public static void setFirstShowForFeatureDemo(boolean value) {
        store.edit().putBoolean("first_show_for_feature_demo", value).save();
    }

    /**
     * Defaults to false, unlike getFirstShowFeatureDemoTip, which uses a separate key with a true
     * default.
     */
    public static boolean getFirstShowForFeatureDemo() {
        return store.getBoolean("first_show_for_feature_demo", false);
    }

    public static void setHasTapLicenseExpiredAction(boolean value) {
        store.edit().putBoolean("has_tap_license_expired_action", value).save();
    }

    public static void setRateCurrentDay(int firstDay) {
        store.edit().putInt("rate_current_day", firstDay).save();
    }

    public static int getRateCurrentDay() {
        return store.getInt("rate_current_day", 0);
    }

    public static void setRateDismissCount(int dismissCount) {
        store.edit().putInt("rate_dismiss_count", dismissCount).save();
    }

    public static int getRateDismissCount() {
        return store.getInt("rate_dismiss_count", 0);
    }

    public static void setRateShowStatus(int status) {
        store.edit().putInt("rate_show_status", status).save();
    }

    public static int getRateShowStatus() {
        return store.getInt("rate_show_status", 0);
    }

    public static void setNeverShowRateRecommend(boolean never) {
        store.edit().putBoolean("never_show_rate_recommend", never).save();
    }

    public static boolean getNeverShowRateRecommend() {
        return store.getBoolean("never_show_rate_recommend", false);
    }

    public static void setOpenChatSupportTimes(int openChatSupportTimes) {
        store.edit().putInt("open_chat_support_times", openChatSupportTimes).save();
    }

    public static int getOpenChatSupportTimes() {
        return store.getInt("open_chat_support_times", 0);
    }

    public static void setAppLockUsedCount(int times) {
        store.edit().putInt("app_lock_used_count", times).save();
    }

    /**
     * Default is 1, not 0, so an install with no stored value reads as having used the lock once.
     */
    public static int getAppLockUsedCount() {
        return store.getInt("app_lock_used_count", 1);
    }

    public static void setAppLockUnlockCount(int times) {
        store.edit().putInt("app_lock_unlock_count", times).save();
    }

    public static int getAppLockUnlockCount() {
        return store.getInt("app_lock_unlock_count", 0);
    }

    public static void setAppLockSortType(int type) {
        store.edit().putInt("app_lock_sort_type", type).save();
    }

    public static int getAppLockSortType() {
        return store.getInt("app_lock_sort_type", 0);
    }

    public static void setAppLockSwitchEnableState(boolean enable) {
        store.edit().putBoolean("app_lock_switch_enable_state", enable).save();
    }

    public static boolean getAppLockSwitchEnableState() {
        return store.getBoolean("app_lock_switch_enable_state", false);
    }

    public static void setAppLockPasswordType(int type) {
        store.edit().putInt("app_lock_password_type", type).save();
    }

    public static int getAppLockPasswordType() {
        return store.getInt("app_lock_password_type", 0);
    }

    public static void setAppLockPasswordValue(String password) {
        store.edit().putString("app_lock_password_value", password).save();
    }

    public static String getAppLockPasswordValue() {
        // Returns null when no password value has been stored.
        return store.getString("app_lock_password_value", null);
    }

    public static void setAppLockFirstStart(boolean value) {
        store.edit().putBoolean("app_lock_first_start", value).save();
    }

    public static boolean getAppLockFirstStart() {
        return store.getBoolean("app_lock_first_start", false);
    }

    public static void setWebsiteFilterFirstStart(boolean firstStart) {
        store.edit().putBoolean("website_filter_first_start", firstStart).save();
    }

    public static boolean getWebsiteFilterFirstStart() {
        return store.getBoolean("website_filter_first_start", false);
    }

    public static void setAppLockFirstEnter(boolean value) {
        store.edit().putBoolean("app_lock_first_enter", value).save();
    }

    public static boolean getAppLockFirstEnter() {
        // Defaults to true, so the first entry is reported until a caller writes false.
        return store.getBoolean("app_lock_first_enter", true);
    }

    public static void setAppLockStateChangeTime(long time) {
        store.edit().putLong("app_lock_state_change_time", time).save();
    }

    public static long getAppLockStateChangeTime() {
        return store.getLong("app_lock_state_change_time", 0L);
    }

    public static void setPayguardAppLaunchNum(int value) {
        store.edit().putInt("payguard_app_launch_num", value).save();
    }

    public static int getPayguardAppLaunchNum() {
        return store.getInt("payguard_app_launch_num", 0);
    }

    public static void markPayguardAppTracked() {
        store.edit().putBoolean("payguard_app_tracked", true).save();
    }

    public static boolean getPayguardAppTracked() {
        return store.getBoolean("payguard_app_tracked", false);
    }

    public static void setIapCompleted(String productId, boolean completed) {
        // Builds one key per product by concatenation. Product "abc" uses "iap_completed_abc", and
        // a null product id becomes "iap_completed_null" through string concatenation.
        store.edit().putBoolean("iap_completed_" + productId, completed).save();
    }

    public static boolean isIapCompleted(String productId) {
        return store.getBoolean("iap_completed_" + productId, false);
    }

    /**
     * Writes through the raw SharedPreferences and commits synchronously, so the value is on disk
     * when the method returns. The boolean result of commit is ignored.
     */
    public static void setHelpImproveTmms(boolean helpImproveTmms) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("help_improve_tmms", helpImproveTmms);
        editor.commit();
    }

    /**
     * Reads the raw handle; false comes back when the key is absent.
     */
    public static boolean getHelpImproveTmms() {
        return prefs.getBoolean("help_improve_tmms", false);
    }

    public static void setLaunchTime(int newTime) {
        store.edit().putInt("launch_time", newTime).save();
    }

    public static int getLaunchTime() {
        return store.getInt("launch_time", 0);
    }

    public static boolean getNeedSyncPasswd() {
        return store.getBoolean("need_sync_passwd", false);
    }

    public static void setNeedSyncPasswd(boolean need) {
        store.edit().putBoolean("need_sync_passwd", need).save();
    }

    public static void setLastUpdateResult(int result) {
        store.edit().putInt("last_update_result", result).save();
    }

    public static void setLastScheduleUpdateResult(String result) {
        store.edit().putString("last_schedule_update_result", result).save();
    }

    public static String getLastScheduleUpdateResult() {
        // Stored as a string, and the default is the text "true" rather than a boolean, so callers
        // compare strings.
        return store.getString("last_schedule_update_result", "true");
    }

    public static void setTmmsCrashed(boolean bCrash) {
        store.edit().putBoolean("tmms_crashed", bCrash).save();
    }

    public static boolean getTmmsCrashed() {
        return store.getBoolean("tmms_crashed", false);
    }

    public static void setOpenScanResultPageCount(int value) {
        store.edit().putInt("open_scan_result_page_count", value).save();
    }

    public static int getOpenScanResultPageCount() {
        return store.getInt("open_scan_result_page_count", 0);
    }

    public static void setLocationEnabled(boolean isEnabled) {
        store.edit().putBoolean("location_enabled", isEnabled).save();
    }

    public static boolean getLocationEnabled() {
        return store.getBoolean("location_enabled", false);
    }

    public static void setNextGpsCheckTime(long nextTime) {
        store.edit().putLong("next_gps_check_time", nextTime).save();
    }

    public static long getNextGpsCheckTime() {
        // -1 signals that no next check time has been scheduled yet.
        return store.getLong("next_gps_check_time", -1L);
    }

    public static void setIapNotifCheck(boolean bCheck) {
        store.edit().putBoolean("is_iap_notif_check", bCheck).save();
    }

    public static boolean getIapNotifCheck() {
        return store.getBoolean("is_iap_notif_check", false);
    }

    public static void setCurrentDayIap(long newDay) {
        store.edit().putLong("current_day_iap", newDay).save();
    }

    public static long getCurrentDayIap() {
        return store.getLong("current_day_iap", 0);
    }

    public static void setPastDayForIap(int newDay) {
        store.edit().putInt("pastday_for_iap", newDay).save();
    }

    public static int getPastDayForIap() {
        // Defaults to 1, the same convention as getPastDayForFeatureDemo.
        return store.getInt("pastday_for_iap", 1);
    }

    public static void setFacebookCookie(String newCookie) {
        store.edit().putString("facebook_cookie", newCookie).save();
    }

    public static String getFacebookCookie() {
        // An empty string is returned when no cookie has been saved.
        return store.getString("facebook_cookie", "");
    }

    public static void setTwitterCookie(String newCookie) {
        store.edit().putString("twitter_cookie", newCookie).save();
    }

    public static String getTwitterCookie() {
        return store.getString("twitter_cookie", "");
    }

    public static void setTmmsEnterSysSetting(boolean bEnter) {
        store.edit().putBoolean("tmms_enter_sys_setting", bEnter).save();
    }

    public static boolean getTmmsEnterSysSetting() {
        return store.getBoolean("tmms_enter_sys_setting", false);
    }

    public static void setApplockEnterSysSetting(boolean bEnter) {
        store.edit().putBoolean("applock_enter_sys_setting", bEnter).save();
    }

    public static boolean getApplockEnterSysSetting() {
        return store.getBoolean("applock_enter_sys_setting", false);
    }

    public static void setShowTball(boolean show) {
        store.edit().putBoolean("show_tball", show).save();
    }

    /**
     * The default is recomputed on every call from three runtime checks, and it is used only when
     * no explicit value has been stored. If any one check returns true, an unset install reads as
     * true.
     */
    public static boolean getShowTball() {
        return store.getBoolean("show_tball", ProviderConfig.isFeatureEDisabled()
                || ProviderConfig.isCESSP2() || ViewUtil.shouldShowTball() ? true : false);
    }

    public static void setLastFacebookScanTime(long time) {
        store.edit().putLong("last_facebook_scan_time", time).save();
    }

    public static long getLastFacebookScanTime() {
        return store.getLong("last_facebook_scan_time", 0);
    }

    public static void setLastTwitterScanTime(long time) {
        store.edit().putLong("last_twitter_scan_time", time).save();
    }

    public static long getLastTwitterScanTime() {
        return store.getLong("last_twitter_scan_time", 0);
    }

    public static void setFbPrivacyCnt(String cnt) {
        store.edit().putString("fb_privacy_cnt", cnt).save();
    }

    public static String getFbPrivacyCnt() {
        // Counts like this one are stored as strings with "0" as the default, so callers must
        // parse them.
        return store.getString("fb_privacy_cnt", "0");
    }

    public static void setLastThreatScanTime(long time) {
        store.edit().putLong("last_threat_scan_time", time).save();
    }

    public static long getLastThreatScanTime() {
        return store.getLong("last_threat_scan_time", 0);
    }

    public static void setLastPrivacyScanTime(long time) {
        store.edit().putLong("last_privacy_scan_time", time).save();
    }

    public static void setLastThreatScanNum(int num) {
        store.edit().putInt("last_threat_scan_num", num).save();
    }

    public static int getLastThreatScanNum() {
        return store.getInt("last_threat_scan_num", 0);
    }

    public static void setLastPrivacyScanNum(int num) {
        store.edit().putInt("last_privacy_scan_num", num).save();
    }

    public static int getLastPrivacyScanNum() {
        return store.getInt("last_privacy_scan_num", 0);
    }

    public static void setLastScanType(int type) {
        store.edit().putInt("last_scan_type", type).save();
    }

    public static int getLastScanType() {
        return store.getInt("last_scan_type", 0);
    }

    public static void setTwPrivacyCnt(String cnt) {
        store.edit().putString("tw_privacy_cnt", cnt).save();
    }

    public static String getTwPrivacyCnt() {
        return store.getString("tw_privacy_cnt", "0");
    }

    public static boolean getScanning() {
        return store.getBoolean("is_scanning", false);
    }

    public static void setScanning(boolean isScanning) {
        store.edit().putBoolean("is_scanning", isScanning).save();
    }

    public static void setSecurityScanCancel(boolean cancel) {
        store.edit().putBoolean("security_scan_cancel", cancel).save();
    }

    public static void setCredentialList(String list) {
        store.edit().putString("credential_list", list).save();
    }

    public static String getCredentialList() {
        // Null default: callers must handle the absent case before parsing the list.
        return store.getString("credential_list", null);
    }

    public static boolean getSecurityScanCancel() {
        return store.getBoolean("security_scan_cancel", false);
    }

    public static void setScheduleStartDate(String date) {
        store.edit().putString("schedule_start_date", date).save();
    }

    public static String getScheduleStartDate() {
        // Another string-typed value, defaulting to the text "0".
        return store.getString("schedule_start_date", "0");
    }

    public static void setInputAk(String ak) {
        store.edit().putString("input_ak", ak).save();
    }

    public static String getInputAk() {
        return store.getString("input_ak", "");
    }

    public static boolean getMpaStarted() {
        return store.getBoolean("mpa_started", false);
    }

    public static void setMpaStarted(boolean mpaStatus) {
        store.edit().putBoolean("mpa_started", mpaStatus).save();
    }

    /**
     * Reads the raw handle rather than the proxy, matching setMpaCrashTimes, which commits
     * directly.
     */
    public static int getMpaCrashTimes() {
        return prefs.getInt("mpa_crash_times", 0);
    }

    /**
     * Synchronous commit through the raw handle, so the value is on disk before the method
     * returns.
     */
    public static void setMpaCrashTimes(int times) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mpa_crash_times", times);
        editor.commit();
    }

    public static long getMpaCrashTick() {
        return prefs.getLong("mpa_crash_tick", 0);
    }

    /**
     * Same direct-commit pattern as setMpaCrashTimes.
     */
    public static void setMpaCrashTick(long mpaTick) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mpa_crash_tick", mpaTick);
        editor.commit();
    }

    public static boolean getMpaNormal() {
        // True is the default, so an install with no stored state counts as normal.
        return prefs.getBoolean("mpa_normal", true);
    }

    public static void setMpaNormal(boolean normal) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mpa_normal", normal);
        editor.commit();
    }

    /**
     * Restores the three MPA values to the defaults their getters use: 0, 0 and true. These are
     * three separate commits, so a failure partway leaves some values reset and others not.
     */
    public static void resetMpaState() {
        setMpaCrashTimes(0);
        setMpaCrashTick(0);
        setMpaNormal(true);
    }

    public static void setHasCheckNotification(boolean check) {
        store.edit().putBoolean("has_check_notification", check).save();
    }

    public static boolean getHasCheckNotification() {
        return store.getBoolean("has_check_notification", false);
    }

    public static void setPreInstallSwitchStatus(boolean enabled) {
        store.edit().putBoolean("pre_install_switch_status", enabled).save();
    }

    public static boolean getPreInstallSwitchStatus() {
        // Defaults to true, so the switch reads as enabled until it is explicitly turned off.
        return store.getBoolean("pre_install_switch_status", true);
    }

    public static boolean getTmmsNewUser() {
        return store.getBoolean("tmms_new_user", false);
    }

    public static void setTmmsNewUser(boolean val) {
        store.edit().putBoolean("tmms_new_user", val).save();
    }

    public static void setSnoopCameraSystemIncorrectAttempts(int attempts) {
        store.edit().putInt("snoop_camera_system_incorrect_attempts", attempts).save();
    }

    public static int getSnoopCameraSystemIncorrectAttempts() {
        return store.getInt("snoop_camera_system_incorrect_attempts", 0);
    }

    public static void setSnoopCameraIncorrectAttempts(String attempts) {
        store.edit().putString("snoop_camera_incorrect_attempts", attempts).save();
    }

    public static String getSnoopCameraIncorrectAttempts() {
        // Stored as a string with "3" as the default, unlike the integer-typed system attempt
        // count above.
        return store.getString("snoop_camera_incorrect_attempts", "3");
    }

    public static void setSnoopCameraEmailAddress(String address) {
        store.edit().putString("snoop_camera_email_address", address).save();
    }

    /**
     * The default email address comes from the account known to NetworkJobManager. When
     * ServiceUtil.isFakeAccount accepts that account, the default becomes the empty string. A
     * stored address always wins over this default.
     */
    public static String getSnoopCameraEmailAddress(Context context) {
        String account = NetworkJobManager.getInstance(context).getAccount();
        // Both debug lines print the account value, before and after the fake-account check.
        Logger.debug("Snoop Camera Email Address:" + account);
        if (ServiceUtil.isFakeAccount(account)) {
            account = "";
        }
        Logger.debug("Snoop Camera Email Account:" + account);
        return store.getString("snoop_camera_email_address", account);
    }

    public static void setSnoopCameraSource(String source) {
        store.edit().putString("snoop_camera_source", source).save();
    }

    public static String getSnoopCameraSource() {
        return store.getString("snoop_camera_source", "");
    }

    public static void setSnoopCameraSwitchStatus(boolean status) {
        store.edit().putBoolean("snoop_camera_switch_status", status).save();
    }

    public static boolean getSnoopCameraSwitchStatus() {
        return store.getBoolean("snoop_camera_switch_status", false);
    }

    public static void setSnoopCameraFirstEnter(boolean value) {
        store.edit().putBoolean("snoop_camera_first_enter", value).save();
    }

    public static boolean getSnoopCameraFirstEnter() {
        return store.getBoolean("snoop_camera_first_enter", true);
    }

    public static void setHealthCheckIssues(int issues) {
        store.edit().putInt("health_check_issues", issues).save();
    }

    public static int getHealthCheckIssues() {
        // Defaults to 10 rather than 0 when no health-check result has been stored.
        return store.getInt("health_check_issues", 10);
    }

    public static void setHealthCheckFirstTips(boolean firstTips) {
        store.edit().putBoolean("health_check_first_tips", firstTips).save();
    }

    public static boolean getHealthCheckFirstTips() {
        return store.getBoolean("health_check_first_tips", true);
    }

    public static void setHealthCheckCancel(boolean cancel) {
        store.edit().putBoolean("health_check_cancel", cancel).save();
    }

    public static boolean getHealthCheckCancel() {
        return store.getBoolean("health_check_cancel", false);
    }

    public static void setHealthCheckRoot(int state) {
        store.edit().putInt("health_check_root", state).save();
    }

    public static int getHealthCheckRoot() {
        return store.getInt("health_check_root", 0);
    }

    public static void setHealthCheckUsbDebugging(int state) {
        store.edit().putInt("health_check_usb_debugging", state).save();
    }

    public static int getHealthCheckUsbDebugging() {
        return store.getInt("health_check_usb_debugging", 0);
    }

    public static void setHealthCheckEncryptData(int state) {
        store.edit().putInt("health_check_encrypt_data", state).save();
    }

    public static int getHealthCheckEncryptData() {
        return store.getInt("health_check_encrypt_data", 0);
    }

    public static void setHealthCheckOptimize(int state) {
        store.edit().putInt("health_check_optimize", state).save();
    }

    public static int getHealthCheckOptimize() {
        return store.getInt("health_check_optimize", 0);
    }

    public static void setHealthCheckPc(int state) {
        store.edit().putInt("health_check_pc", state).save();
    }

    public static int getHealthCheckPc() {
        return store.getInt("health_check_pc", 0);
    }

    public static void setHealthCheckUnknownSource(int state) {
        store.edit().putInt("health_check_unknown_source", state).save();
    }

    public static int getHealthCheckUnknownSource() {
        return store.getInt("health_check_unknown_source", 0);
    }

    public static void setHealthCheckLockScreen(int state) {
        store.edit().putInt("health_check_lock_screen", state).save();
    }

    public static int getHealthCheckLockScreen() {
        return store.getInt("health_check_lock_screen", 0);
    }

    public static void setHealthCheckLdp(int state) {
        store.edit().putInt("health_check_ldp", state).save();
    }

    public static int getHealthCheckLdp() {
        return store.getInt("health_check_ldp", 0);
    }

    public static void setHealthCheckScanStatus(int status) {
        store.edit().putInt("health_check_scan_status", status).save();
    }

    public static void setHealthCheckScanRisks(int risks) {
        store.edit().putInt("health_check_scan_risks", risks).save();
    }

    public static void setScanRealTimeRisks(int risks) {
        store.edit().putInt("scan_real_time_risks", risks).save();
    }

    public static int getScanRealTimeRisks() {
        return store.getInt("scan_real_time_risks", 0);
    }

    public static void setScanProtectLevel(int level) {
        store.edit().putInt("scan_protect_level", level).save();
    }

    public static int getScanProtectLevel() {
        // Defaults to 2 when no protection level has been saved.
        return store.getInt("scan_protect_level", 2);
    }

    public static void setScanHighRisks(int risks) {
        store.edit().putInt("scan_high_risks", risks).save();
    }

    public static int getScanHighRisks() {
        return store.getInt("scan_high_risks", 0);
    }

    public static void setScanMediumRisks(int risks) {
        store.edit().putInt("scan_medium_risks", risks).save();
    }

    public static int getScanMediumRisks() {
        return store.getInt("scan_medium_risks", 0);
    }

    public static void setScanLowRisks(int risks) {
        store.edit().putInt("scan_low_risks", risks).save();
    }

    public static int getScanLowRisks() {
        return store.getInt("scan_low_risks", 0);
    }

    public static void setScanTotalRisks(int risks) {
        store.edit().putInt("scan_total_risks", risks).save();
    }

    public static int getScanTotalRisks() {
        return store.getInt("scan_total_risks", 0);
    }

    // Keeps up to three high-risk apps: a known one gets the replacement value,
    // a new one takes the first empty slot.
    public static void setScanHighRiskApp(String packageName, String replacement) {
        // One timestamp is taken up front, so every write in this call uses the same time.
        long now = System.currentTimeMillis();
        PreferenceProxy.Editor editor = store.edit();
        String first = store.getString("scan_high_risk_one", "");
        String second = store.getString("scan_high_risk_two", "");
        String third = store.getString("scan_high_risk_three", "");
        // Debug output listing the incoming name with the three stored names and their times.
        Logger.debug("applist info set:",
                " pkgName:" + packageName + ";" + first + ";" + second + ";" + third + ";"
                + store.getLong("scan_high_risk_time_one", 0L) + ";"
                + store.getLong("scan_high_risk_time_two", 0L) + ";"
                + store.getLong("scan_high_risk_time_three", 0L));
        // The non-empty guard keeps a null or empty packageName from matching a stored empty slot.
        // Such a name falls through to the empty-slot branches instead.
        if (!TextUtils.isEmpty(packageName) && packageName.equals(first)) {
            editor.putString("scan_high_risk_one", replacement);
            editor.putLong("scan_high_risk_time_one", now);
        } else if (!TextUtils.isEmpty(packageName) && packageName.equals(second)) {
            editor.putString("scan_high_risk_two", replacement);
            editor.putLong("scan_high_risk_time_two", now);
        } else if (!TextUtils.isEmpty(packageName) && packageName.equals(third)) {
            editor.putString("scan_high_risk_three", replacement);
            editor.putLong("scan_high_risk_time_three", now);
        } else if (TextUtils.isEmpty(first)) {
            editor.putString("scan_high_risk_one", packageName);
            editor.putLong("scan_high_risk_time_one", now);
        } else if (TextUtils.isEmpty(second)) {
            editor.putString("scan_high_risk_two", packageName);
            editor.putLong("scan_high_risk_time_two", now);
        } else if (TextUtils.isEmpty(third)) {
            editor.putString("scan_high_risk_three", packageName);
            editor.putLong("scan_high_risk_time_three", now);
        }
        // A single save commits the name and its timestamp together.
        editor.save();
    }

    // Slots recorded more than three minutes ago come back as empty strings.
    public static ArrayList<String> getScanHighRiskApps() {
        ArrayList<String> list = new ArrayList<>();
        String first = store.getString("scan_high_risk_one", "");
        String second = store.getString("scan_high_risk_two", "");
        String third = store.getString("scan_high_risk_three", "");
        Logger.debug("applist info get:", "name:" + first + ";" + second + ";" + third);
        long firstTime = store.getLong("scan_high_risk_time_one", 0L);
        long secondTime = store.getLong("scan_high_risk_time_two", 0L);
        long thirdTime = store.getLong("scan_high_risk_time_three", 0L);
        long now = System.currentTimeMillis();
        list.add(now - firstTime > 180000L ? "" : first);
        list.add(now - secondTime > 180000L ? "" : second);
        // The comparison is written the other way round from the two lines above, but the rule is
        // the same: exactly 180000 ms still counts as fresh.
        list.add(now - thirdTime <= 180000L ? third : "");
        return list;
    }

    public static void setResetPwdCalled(boolean calledTag) {
        store.edit().putBoolean("reset_pwd_called", calledTag).save();
    }

    public static boolean getResetPwdCalled() {
        return store.getBoolean("reset_pwd_called", false);
    }

    public static void setSystemTunerShortcutTipAutoShown(boolean autoShown) {
        store.edit().putBoolean("system_tuner_shortcut_tip_auto_shown", autoShown).save();
    }

    public static boolean getSystemTunerShortcutTipAutoShown() {
        return store.getBoolean("system_tuner_shortcut_tip_auto_shown", false);
    }

    public static void setSystemTunerWhiteList(Set<String> packageNames) {
        store.edit().putStringSet("system_tuner_white_list", packageNames).save();
    }

    public static Set<String> getSystemTunerWhiteList() {
        // A new empty HashSet is created on every call as the default, so callers get a set they
        // can change when the key is absent.
        return store.getStringSet("system_tuner_white_list", new HashSet<String>());
    }

    public static void setSystemTunerMemoryRegained(long memory) {
        store.edit().putLong("system_tuner_memory_regained", memory).save();
    }

    public static long getSystemTunerMemoryRegained() {
        return store.getLong("system_tuner_memory_regained", 0L);
    }

    public static long getOptimizerTotalMemorySize() {
        return store.getLong("optimizer_total_memory_size", 0L);
    }

    public static void setOptimizerTotalMemorySize(long memory) {
        store.edit().putLong("optimizer_total_memory_size", memory).save();
    }

    public static void setUpFeatureEnabled(boolean enabled) {
        store.edit().putBoolean("UP_FEATURE_ENABLED", enabled).save();
    }

    public static boolean getUpFeatureEnabled() {
        return store.getBoolean("UP_FEATURE_ENABLED", false);
    }

    public static void setFirstLaunchTime(long time) {
        store.edit().putLong("first_launch_time", time).save();
    }

    public static long getFirstLaunchTime() {
        return store.getLong("first_launch_time", 0L);
    }

    public static void setUseFingerprintForUnlock(boolean bUse) {
        store.edit().putBoolean("use_fingerprint_for_unlock", bUse).save();
    }

    public static boolean getUseFingerprintForUnlock() {
        return store.getBoolean("use_fingerprint_for_unlock", false);
    }

    public static void setSafeInstallExpiredFirstTime(boolean first) {
        store.edit().putBoolean("safe_install_expired_first_time", first).save();
    }

    /**
     * Returns a boxed Boolean, and true is the default until a caller records false.
     */
    public static Boolean getSafeInstallExpiredFirstTime() {
        return store.getBoolean("safe_install_expired_first_time", true);
    }

    public static void setLastUpdateSuccessTime(long updateTime) {
        store.edit().putLong("last_update_success_time", updateTime).save();
    }

    /**
     * On the first read, the current time is stored as the last success time. That first call
     * returns roughly now instead of a missing value, and later reads return that seeded time
     * until setLastUpdateSuccessTime overwrites it.
     */
    public static long getLastUpdateSuccessTime() {
        if (!store.contains("last_update_success_time")) {
            long now = System.currentTimeMillis();
            store.edit().putLong("last_update_success_time", now).save();
        }

        // The fallback default cannot take effect right after the seeding above, but it covers the
        // case where the key is still absent.
        return store.getLong("last_update_success_time", System.currentTimeMillis());
    }

    public static void setCurrentDay(long currentDay) {
        store.edit().putLong("current_day", currentDay).save();
    }

    public static long getCurrentDay() {
        return store.getLong("current_day", 0);
    }

    public static void setVpnTurnOffTipShown(boolean tipShown) {
        store.edit().putBoolean("vpn_turn_off_tip_shown", tipShown).save();
    }

    public static boolean getVpnTurnOffTipShown() {
        return store.getBoolean("vpn_turn_off_tip_shown", false);
    }

    public static void setVpnPromoteNotificationShown(boolean shown) {
        store.edit().putBoolean("vpn_promote_notification_shown", shown).save();
    }

    public static boolean getVpnPromoteNotificationShown() {
        return store.getBoolean("vpn_promote_notification_shown", false);
    }

    public static void setPcPromoteCsShown(boolean shown) {
        store.edit().putBoolean("pc_promote_cs_shown", shown).save();
    }

    public static boolean getPcPromoteCsShown() {
        return store.getBoolean("pc_promote_cs_shown", false);
    }

    public static void setExternalStorageUri(String uri) {
        store.edit().putString("external_storage_uri", uri).save();
    }

    public static String getExternalStorageUri() {
        return store.getString("external_storage_uri", null);
    }

    public static void setHasGrantPermissionForExternalStorage(boolean grant) {
        store.edit().putBoolean("has_grant_permission_for_external_storage", grant).save();
    }

    public static boolean getHasGrantPermissionForExternalStorage() {
        return store.getBoolean("has_grant_permission_for_external_storage", false);
    }

    public static void setScanNetworkError(boolean enable) {
        store.edit().putBoolean("scan_network_error", enable).save();
    }

    /**
     * Boxed Boolean return with a false default.
     */
    public static Boolean getScanNetworkError() {
        return store.getBoolean("scan_network_error", false);
    }

    public static void setScanSdcard(boolean enable) {
        store.edit().putBoolean("scan_sdcard", enable).save();
    }

    public static Boolean getScanSdcard() {
        return store.getBoolean("scan_sdcard", false);
    }

    public static void setDelayScanForPatternUpdate(boolean enable) {
        store.edit().putBoolean("delay_scan_for_pattern_update", enable).save();
    }

    public static boolean getDelayScanForPatternUpdate() {
        return store.getBoolean("delay_scan_for_pattern_update", false);
    }

    public static void setScanShouldNotify(boolean enable) {
        store.edit().putBoolean("is_scan_should_notify", enable).save();
    }

    public static Boolean getScanShouldNotify() {
        // Defaults to true, so scans notify unless a caller turns it off.
        return store.getBoolean("is_scan_should_notify", true);
    }

    public static void setPcSelfProtectionState(boolean state) {
        store.edit().putBoolean("pc_self_protection_state", state).save();
    }

    public static boolean getPcSelfProtectionState() {
        return store.getBoolean("pc_self_protection_state", false);
    }

    /**
     * Write-only in this class; no getter for this key appears here.
     */
    public static void setPcUninstallProtectionFootShouldOn(boolean shouldOn) {
        store.edit().putBoolean("is_pc_uninstall_protection_foot_should_on", shouldOn)
                .save();
    }

    public static void setLdpUninstallProtectionFootShouldOn(boolean shouldOn) {
        store.edit().putBoolean("is_ldp_uninstall_protection_foot_should_on", shouldOn)
                .save();
    }

    public static void setNotificationPastDay(int pastDay) {
        store.edit().putInt("notification_past_day", pastDay).save();
    }

    public static int getNotificationPastDay() {
        return store.getInt("notification_past_day", 0);
    }

    public static void setFirstOpenParentControl(boolean first) {
        store.edit().putBoolean("first_open_parent_control", first).save();
    }

    public static boolean getFirstOpenParentControl() {
        return store.getBoolean("first_open_parent_control", true);
    }

    public static void setCheckRisksWithoutPayguard(boolean check) {
        store.edit().putBoolean("check_risks_without_payguard", check).save();
    }

    public static boolean getCheckRisksWithoutPayguard() {
        // Defaults to true, so the check runs until a caller disables it.
        return store.getBoolean("check_risks_without_payguard", true);
    }

    public static void setLastLowMemNotiTime(long time) {
        store.edit().putLong("last_low_mem_noti_time", time).save();
    }

    public static long getLastLowMemNotiTime() {
        return store.getLong("last_low_mem_noti_time", 0L);
    }

    public static void setFirstScanAlert(boolean first) {
        // The key is spelled "first_scan_alart", and getFirstScanAlert reads the same spelling, so
        // the pair stays consistent.
        store.edit().putBoolean("first_scan_alart", first).save();
    }

    public static boolean getFirstScanAlert() {
        return store.getBoolean("first_scan_alart", false);
    }

    public static void setPayguardPromptTime(int time) {
        store.edit().putInt("payguard_prompt_time", time).save();
    }

    public static int getPayguardPromptTime() {
        // -1 marks that no prompt time has been recorded.
        return store.getInt("payguard_prompt_time", -1);
    }

    public static void setSocialPrivacyHint(boolean hint) {
        store.edit().putBoolean("social_privacy_hint", hint).save();
    }

    public static boolean getSocialPrivacyHint() {
        return store.getBoolean("social_privacy_hint", true);
    }

    public static void setWifiCheckEncrypt(boolean value) {
        store.edit().putBoolean("wifi_check_encrypt", value).save();
    }

    public static boolean getWifiCheckEncrypt() {
        // Defaults to true, which isWifiRiskFound reads as an encrypted network, so no risk is
        // reported before any check runs.
        return store.getBoolean("wifi_check_encrypt", true);
    }

    public static void setWifiCheckMitm(boolean value) {
        store.edit().putBoolean("wifi_check_mitm", value).save();
    }

    public static boolean getWifiCheckMitm() {
        // Defaults to false, so no man-in-the-middle finding is reported before any check runs.
        return store.getBoolean("wifi_check_mitm", false);
    }

    public static void setWifiCheckCurrentName(String ssid) {
        store.edit().putString("wifi_check_current_name", ssid).save();
    }

    public static String getWifiCheckCurrentName() {
        // The empty default is what isWifiChecked uses to detect that no network has been checked
        // yet.
        return store.getString("wifi_check_current_name", "");
    }

    public static void setFirstUsePg(boolean first) {
        store.edit().putBoolean("first_use_pg", first).save();
    }

    public static boolean getFirstUsePg() {
        return store.getBoolean("first_use_pg", true);
    }

    public static void setWifiResultPwpPromotion(boolean setting) {
        store.edit().putBoolean("wifi_result_pwp_promotion", setting).save();
    }

    public static boolean getWifiResultPwpPromotion() {
        return store.getBoolean("wifi_result_pwp_promotion", true);
    }

    public static void setWifiTrustPwpPromotion(boolean setting) {
        store.edit().putBoolean("wifi_trust_pwp_promotion", setting).save();
    }

    public static boolean getWifiTrustPwpPromotion() {
        return store.getBoolean("wifi_trust_pwp_promotion", true);
    }

    public static void setWifiConnectionNum(int num) {
        store.edit().putInt("wifi_connection_num", num).save();
    }

    public static int getWifiConnectionNum() {
        return store.getInt("wifi_connection_num", 0);
    }

    public static void setWifiCheckRiskNotiNum(int num) {
        store.edit().putInt("wifi_check_risk_noti_num", num).save();
    }

    public static int getWifiCheckRiskNotiNum() {
        return store.getInt("wifi_check_risk_noti_num", 0);
    }

    public static void setPrivacyCnt(String cnt) {
        store.edit().putString("privacy_cnt", cnt).save();
    }

    public static String getPrivacyCnt() {
        return store.getString("privacy_cnt", "0");
    }

    public static void setMalwareCnt(String cnt) {
        store.edit().putString("malware_cnt", cnt).save();
    }

    public static String getMalwareCnt() {
        return store.getString("malware_cnt", "0");
    }

    public static void setUpdateFailNetworkError(String updateFailNetworkError) {
        store.edit().putString("update_fail_network_error", updateFailNetworkError).save();
    }

    public static String getUpdateFailNetworkError() {
        // String-typed, with the text "false" as the default.
        return store.getString("update_fail_network_error", "false");
    }

    public static void setEmailEditState(boolean state) {
        store.edit().putBoolean("is_email_edit_state", state).save();
    }

    public static boolean getEmailEditState() {
        return store.getBoolean("is_email_edit_state", false);
    }

    public static void setFakeEmailEditState(boolean state) {
        store.edit().putBoolean("is_fake_email_edit_state", state).save();
    }

    public static boolean getFakeEmailEditState() {
        return store.getBoolean("is_fake_email_edit_state", false);
    }

    public static void setLastAutoUpdateFailTime(long time) {
        store.edit().putLong("last_auto_update_fail_time", time).save();
    }

    public static long getLastAutoUpdateFailTime() {
        return store.getLong("last_auto_update_fail_time", 0L);
    }

    public static void setLastExpiredNotifyIndex(int index) {
        store.edit().putInt("last_expired_notify_index", index).save();
    }

    public static int getLastExpiredNotifyIndex() {
        return store.getInt("last_expired_notify_index", 0);
    }

    public static void setLastExpiredNotifyTime(long time) {
        store.edit().putLong("last_expired_notify_time", time).save();
    }

    /**
     * Like getLastUpdateSuccessTime, the first read seeds the current time. Callers therefore
     * measure intervals from that first read, not from epoch zero.
     */
    public static long getLastExpiredNotifyTime() {
        if (!store.contains("last_expired_notify_time")) {
            long now = System.currentTimeMillis();
            store.edit().putLong("last_expired_notify_time", now).save();
        }
        // After the seeding step the key exists, so the 0L default is returned only if that save
        // did not take effect.
        return store.getLong("last_expired_notify_time", 0L);
    }

    public static void setReportValidDataStartTime(long startTime) {
        store.edit().putLong("report_valid_data_start_time", startTime).save();
    }

    public static long getReportValidDataStartTime() {
        // -1 marks that no valid-data start time has been recorded.
        return store.getLong("report_valid_data_start_time", -1L);
    }

    public static long getLastSafetynetTime() {
        return store.getLong("last_safetynet_time", 0L);
    }

    public static void setLastSafetynetTime(long time) {
        store.edit().putLong("last_safetynet_time", time).save();
    }

    public static boolean getLastSafetynetBasicintegrity() {
        // Defaults to true, so basic integrity counts as passed until a result is saved.
        return store.getBoolean("last_safetynet_basicintegrity", true);
    }

    public static void setLastSafetynetBasicintegrity(boolean basicintegrity) {
        store.edit().putBoolean("last_safetynet_basicintegrity", basicintegrity).save();
    }

    public static long getNextTimeToTriggerNotification() {
        // -1 means no trigger time is scheduled.
        return store.getLong("next_time_to_trigger_notification", -1L);
    }

    public static void setNextTimeToTriggerNotification(long nextTime) {
        store.edit().putLong("next_time_to_trigger_notification", nextTime).save();
    }

    public static long getLastLicenseSyncTime() {
        // -1 means no license sync has been recorded.
        return store.getLong("last_license_sync_time", -1L);
    }

    public static void setLastLicenseSyncTime(long nextTime) {
        store.edit().putLong("last_license_sync_time", nextTime).save();
    }

    public static boolean getFirstUpdateData() {
        // Defaults to true until setFirstUpdateData(false) is called.
        return store.getBoolean("is_first_update_data", true);
    }

    public static void setFirstUpdateData(boolean value) {
        store.edit().putBoolean("is_first_update_data", value).save();
    }

    public static boolean getFirstLaunch() {
        // Defaults to true, so the first launch is reported until a caller records otherwise.
        return store.getBoolean("is_first_launch", true);
    }

    public static void setFirstLaunch(boolean value) {
        store.edit().putBoolean("is_first_launch", value).save();
    }

    public static boolean getWebguadrAlertPoped() {
        return store.getBoolean("is_webguadr_alert_poped", false);
    }

    public static void setWebguadrAlertPoped(boolean value) {
        store.edit().putBoolean("is_webguadr_alert_poped", value).save();
    }

    public static void setMessage(String message) {
        store.edit().putString("MESSAGE", message).save();
    }

    public static String getMessage() {
        // Returns null when no message has been stored.
        return store.getString("MESSAGE", null);
    }

    /**
     * Writes "LOCK", the same key that isLocked reads; there is no getLock method.
     */
    public static void setLock(boolean lock) {
        store.edit().putBoolean("LOCK", lock).save();
    }

    public static boolean getLockSim() {
        return store.getBoolean("LOCK_SIM", false);
    }

    public static void setLockSim(boolean lock) {
        store.edit().putBoolean("LOCK_SIM", lock).save();
    }

    /**
     * Write-only in this class; no getter for "sign_in" appears here.
     */
    public static void setSignIn(boolean signIn) {
        store.edit().putBoolean("sign_in", signIn).save();
    }

    public static boolean getLocate() {
        return store.getBoolean("LOCATE", false);
    }

    public static void setLocate(boolean locate) {
        store.edit().putBoolean("LOCATE", locate).save();
    }

    /**
     * Paired with setLock through the "LOCK" key, and logs a debug line on each call.
     */
    public static boolean isLocked() {
        Logger.debug(TAG, "in isLocked");
        return store.getBoolean("LOCK", false);
    }

    public static boolean getScream() {
        return store.getBoolean("SCREAM", false);
    }

    public static void setScream(boolean locate) {
        store.edit().putBoolean("SCREAM", locate).save();
    }

    /**
     * Stores a long under "CAMERA", and getCamera returns 0 when the key is unset.
     */
    public static void setCamera(long value) {
        store.edit().putLong("CAMERA", value).save();
    }

    public static long getCamera() {
        return store.getLong("CAMERA", 0L);
    }

    public static void setNeedWipe(boolean needWipe) {
        store.edit().putBoolean("need_wipe", needWipe).save();
    }

    public static boolean getNeedWipe() {
        return store.getBoolean("need_wipe", false);
    }

    public static String getSimImsi() {
        // Null is the default, so callers can tell that no SIM identity has been stored.
        return store.getString("SimIMSI", null);
    }

    public static void setSimImsi(String simImsi) {
        store.edit().putString("SimIMSI", simImsi).save();
    }

    /**
     * Returns false whenever NetworkJobManager reports that both registrations are still needed,
     * whatever is stored under "SIMWATCH". Otherwise the stored flag is returned. Unlike
     * resolvePermissionGroup, this uses appContext without a null check.
     */
    public static boolean isSimWatchOn() {
        if (NetworkJobManager.getInstance(appContext).isNeedToRegisterC2DM()
                && NetworkJobManager.getInstance(appContext)
                .isNeedToRegisterGCM()) {
            return false;
        }
        return store.getBoolean("SIMWATCH", false);
    }

    public static void setSimWatch(boolean simWatch) {
        store.edit().putBoolean("SIMWATCH", simWatch).save();
    }

    public static boolean getCanLock() {
        return store.getBoolean("can_lock", false);
    }

    public static void setCanLock(boolean canLock) {
        store.edit().putBoolean("can_lock", canLock).save();

    }

    public static boolean getCanWipeFlag() {
        // Reads the "can_wipe" key that setCanWipe writes.
        return store.getBoolean("can_wipe", false);
    }

    public static void setCanWipe(boolean canWipe) {
        store.edit().putBoolean("can_wipe", canWipe).save();
    }

    public static String getTransitionId() {
        // Returns null when no transition id has been stored.
        return store.getString("TRANSITION_ID", null);
    }

    public static void setTransitionId(String value) {
        store.edit().putString("TRANSITION_ID", value).save();
    }

    public static boolean getWtpFirstEnter() {
        // Defaults to true until the first entry is recorded as done.
        return store.getBoolean("wtp_first_enter", true);
    }

    public static void setWtpFirstEnter(boolean value) {
        store.edit().putBoolean("wtp_first_enter", value).save();
    }

    public static boolean getFindMyAndroidFirstEnter() {
        return store.getBoolean("find_my_android_first_enter", true);
    }

    public static void setFindMyAndroidFirstEnter(boolean value) {
        store.edit().putBoolean("find_my_android_first_enter", value).save();
    }

    /**
     * The argument is passed through CipherUtil.encrypt with keyName before the save, so the
     * "PasswordEx" key holds CipherUtil's output, not the value the caller passed in.
     */
    public static void setEncryptedPassword(String encryptedPassword) {
        encryptedPassword = CipherUtil
                .encrypt(keyName, encryptedPassword, true);
        store.edit().putString("PasswordEx", encryptedPassword).save();
    }

    public static String getAccount2() {
        // Reads "Account", the key setAccount writes; null when no account has been stored.
        return store.getString("Account", null);
    }

    public static void setAccount(String account) {
        store.edit().putString("Account", account).save();
    }

    /**
     * Maps a permission name to its permission group for use as a flag key. The input name itself
     * is returned when there is no context, when getPermissionInfo throws (for example, for an
     * unknown permission), or when the group is empty. A permission whose info has a non-empty
     * group yields that group name.
     */
    public static String resolvePermissionGroup(String permission) {
        if (appContext == null) {
            return permission;
        }

        PackageManager pm = appContext.getPackageManager();
        String permissionGroup = permission;

        // Any exception from the lookup is swallowed, so a failed lookup quietly keeps the
        // original name as the key.
        try {
            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
            if (permissionInfo != null
                    && !TextUtils.isEmpty(permissionInfo.group)) {
                permissionGroup = permissionInfo.group;
            }
        } catch (Exception ignore) {
        }

        return permissionGroup;
    }

    /**
     * The group name is used directly as a preference key. Every permission in the same group
     * therefore sets the same flag, and these keys share one namespace with every other key in the
     * file.
     */
    public static void trackPermission(String permission) {
        String permissionGroup = resolvePermissionGroup(permission);
        store.edit().putBoolean(permissionGroup, true).save();
    }

    /**
     * Uses the same group mapping as trackPermission, so asking about any permission in a tracked
     * group returns true.
     */
    public static boolean isPermissionFlagged(String permission) {
        String permissionGroup = resolvePermissionGroup(permission);
        return store.getBoolean(permissionGroup, false);
    }

    /**
     * True once a non-empty network name has been stored by setWifiCheckCurrentName.
     */
    public static boolean isWifiChecked() {
        return !TextUtils.isEmpty(getWifiCheckCurrentName());
    }

    /**
     * A risk is reported when the man-in-the-middle flag is set or the encryption flag is false.
     * With both defaults (false and true), the result is false.
     */
    public static boolean isWifiRiskFound() {
        return getWifiCheckMitm() || !getWifiCheckEncrypt();
    }

    public static boolean isWifiCheckerDefaultApplied() {
        // Defaults to false until setWifiCheckerDefaultApplied(true) is called.
        return store.getBoolean("wifi_checker_default_applied", false);
    }

    public static void setWifiCheckerDefaultApplied(boolean applied) {
        store.edit().putBoolean("wifi_checker_default_applied", applied).save();
    }

    public static boolean isGpBlockerVpnIncompatible() {
        // Read-only here; no setter for "gp_blocker_vpn_incompatible" appears in this class.
        return store.getBoolean("gp_blocker_vpn_incompatible", false);
    }

    public static void setApproveRemovedCount(int count) {
        store.edit().putInt("approve_removed_count", count).save();
    }

    public static int getApproveRemovedCount() {
        return store.getInt("approve_removed_count", 0);
    }

    /**
     * One-way marker that writes true; there is no getter for "account_created" here.
     */
    public static void markAccountCreated() {
        store.edit().putBoolean("account_created", true).save();
    }

    public static void setHasOwnedPurchase(boolean owned) {
        store.edit().putBoolean("has_owned_purchase", owned).save();
    }

    /**
     * Write-only in this class; no getter reads "license_updated" here.
     */
    public static void setLicenseUpdated(boolean updated) {
        store.edit().putBoolean("license_updated", updated).save();
    }
}
