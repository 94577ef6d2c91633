/*
 * Wraps DevicePolicyManager calls for the app's device admin component: checking, requesting and
 * removing admin status, reading failed unlock attempts, requesting storage encryption, and
 * resetting the lock-screen password with an optional immediate lock. Each public method goes
 * through initAdmin, which fills two static fields once and reuses them. Most calls catch and
 * print exceptions and return a default of false or 0 instead of throwing.
 */
package com.pelsavio.tmmssuite.deviceadmin;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

public class DeviceAdminUtil {

    private static DevicePolicyManager policyManager;
    private static ComponentName adminComponent;

    public static boolean isAdminActive(Context context) {
        initAdmin(context);
        return policyManager.isAdminActive(adminComponent);
    }

    public static boolean resetPassword(Context context, boolean lockNow) {
        initAdmin(context);
        boolean result = false;
        // The reset runs only below API level 24 (Android N); on later versions the method logs
        // and returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (policyManager.isAdminActive(adminComponent)) {
                try {
                    result = policyManager.resetPassword("0000", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                    // On success the reset is recorded in AppPrefs. If the new password does not
                    // meet the current policy, the required quality is lowered to unspecified.
                    if (result) {
                        AppPrefs.setResetPwdCalled(true);
                        if (!policyManager.isActivePasswordSufficient()) {
                            policyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                        }

                        if (lockNow) {
                            policyManager.lockNow();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // result is true only if the resetPassword call itself returned true; the version check,
        // admin check or an exception before that leave it false.
        Logger.log("DeviceAdmin", "DeviceAdmin reset password return: " + result);
        return result;
    }

    public static boolean resetPasswordAndLock(Context context) {
        return resetPassword(context, true);
    }

    /**
     * Returns 0 both when admin is inactive and when the query throws, so callers see the same
     * value as zero failed attempts.
     */
    public static int getFailedPasswordAttempts(Context context) {
        initAdmin(context);
        if (policyManager.isAdminActive(adminComponent)) {
            try {
                return policyManager.getCurrentFailedPasswordAttempts();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("DeviceAdmin", "DeviceAdmin cannot get Current Failed Password Attempts");
            }
        }
        return 0;
    }

    public static void requestAdmin(Context context) {
        initAdmin(context);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void removeAdmin(Context context) {
        initAdmin(context);
        if (policyManager.isAdminActive(adminComponent)) {
            try {
                policyManager.removeActiveAdmin(adminComponent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the manager without the admin-active check that removeAdmin does; any exception it
     * throws is caught and printed.
     */
    public static void enableStorageEncryption(Context context) {
        initAdmin(context);
        try {
            policyManager.setStorageEncryption(adminComponent, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is set only while null, so the first Context passed fixes both cached values for
     * the rest of the process.
     */
    private static void initAdmin(Context context) {
        if (policyManager == null) {
            policyManager = (DevicePolicyManager) context.getApplicationContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        if (adminComponent == null) {
            adminComponent = new ComponentName(context.getApplicationContext(), TMMSDeviceAdminReceiver.class);
        }
    }

}
