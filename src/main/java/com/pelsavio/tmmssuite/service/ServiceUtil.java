package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.security.MessageDigest;

/** Session values of the jobs (the "global" side of HTTPPostJob's getters and setters) and job helpers. */
public class ServiceUtil {
    private static final String FAKE_ACCOUNT_SUFFIX = "@device.fake";
    /** Requests one job may make in a day before the service drops it (see NetworkCommunicationService). */
    private static final int MAX_REQUESTS_PER_DAY = 30;
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public static String access_token = "";
    public static String token_secret_key = "";
    public static String account = "";
    public static String accountId = "";
    public static String authKey = "";
    public static String availableTMMSLicense = "";
    public static String availableTiLicense = "";
    public static String displayName = "";
    public static String gracePeriodEndDate = "";
    public static boolean hasPremiumService = false;
    public static String inAppPurchase = "";
    public static boolean isFinishRegister = false;
    public static boolean isSelectPopup = false;
    public static boolean isTransferable = false;
    public static String lastAk = "";
    public static String lastSerial = "";
    public static NetworkJobManager.LicenseInformation ls = new NetworkJobManager.LicenseInformation("", "", "", "");
    public static String newPid = "";
    public static String newVid = "";
    public static String subscriptionPlanID = "";
    public static String superKey = "";
    public static String activateCodeType = "";

    public static String combinePidAndVid(String pid, String vid) {
        return pid + "_" + vid;
    }

    /** The account a device trial signs in with: derived from the device id and product id. */
    public static String genFakeAccount(String uid, String pid) {
        return uid + "." + pid + FAKE_ACCOUNT_SUFFIX;
    }

    public static String genFakePassword(String uid) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("device-trial:" + uid).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", d[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isFakeAccount(String account) {
        return account != null && account.endsWith(FAKE_ACCOUNT_SUFFIX);
    }

    public static String getForgetPwdUrl(Context context, String account) {
        return ServiceConfig.url("/account/forgot_password?email=" + Uri.encode(account == null ? "" : account));
    }

    public static String getMyAccountUrl(Context context) {
        return ServiceConfig.url("/account/");
    }

    public static boolean isRequestExceedMaxValue(Context context, String job) {
        PreferenceHelper.LastJobCallInfo info = PreferenceHelper.getInstance(context).lastJobCallInfo(job);
        return System.currentTimeMillis() - info.lastJobCallTime < DAY_MS && info.lastJobCallTimes >= MAX_REQUESTS_PER_DAY;
    }

    public static void markRequestExecuteTimes(Context context, String job) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        PreferenceHelper.LastJobCallInfo info = prefs.lastJobCallInfo(job);
        long now = System.currentTimeMillis();
        if (now - info.lastJobCallTime >= DAY_MS) {
            prefs.setLastJobCallInfo(job, now, 1);
        } else {
            prefs.setLastJobCallInfo(job, info.lastJobCallTime, info.lastJobCallTimes + 1);
        }
    }

    public static boolean pidChange(String originalPid, String newPid) {
        return !TextUtils.equals(originalPid, newPid);
    }

    public static boolean pidOrVidChange(String originalPid, String originalVid, String newPid, String newVid) {
        return pidChange(originalPid, newPid) || !TextUtils.equals(originalVid, newVid);
    }

    /** A new product id needs a new push registration; the licence depends on both ids. */
    public static void onPidOrVidChange(String newPid, String newVid, NetworkJobManager jobManager, Context context, boolean pidChanged) {
        if (pidChanged) {
            jobManager.reRegisterGCM();
        }
        jobManager.startGetLicense(false);
    }
}
