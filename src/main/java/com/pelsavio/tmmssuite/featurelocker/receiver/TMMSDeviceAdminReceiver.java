/*
 * Device-admin callbacks that pass admin state changes on as app broadcasts and, below Android O,
 * turn repeated failed unlock attempts into a snapshot request. onDisableRequested sends a lock
 * broadcast when uninstall protection is on. onEnabled and onDisabled announce ADMIN_ACTIVE and
 * ADMIN_DEACTIVE. onPasswordFailed checks a failure count against the user's threshold, with a
 * static timestamp limiting how often snapshots are requested.
 */
package com.pelsavio.tmmssuite.featurelocker.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.uninstallprotection.UninstallGuard;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class TMMSDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String logTag = LogTagUtil.makeLogTag(TMMSDeviceAdminReceiver.class);

    /**
     * Time of the last snapshot broadcast in ms, shared by all receiver instances in the process.
     * Starting at 0 lets the first qualifying failure pass the 10-second gap check.
     */
    private static long lastFailureTime = 0;

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Logger.debug(logTag, "try to disable admin");

        boolean uninstallProtectionStatus = UninstallGuard.isProtectionEnabled(context);
        if (uninstallProtectionStatus) {

            Logger.debug(logTag, "uninstall protection on");
            // Package and category are both set to this app, so only its own receivers get the
            // lock request, with the uninstall extra set to true.
            Intent intentLock = new Intent("com.pelsavio.tmmssuite.LOCK");
            intentLock.addCategory(context.getPackageName());
            intentLock.setPackage(context.getPackageName());
            intentLock.putExtra("uninstall", true);
            context.sendBroadcast(intentLock);
        }

        Logger.debug(logTag, "after check uninstall protection");

        // The returned text is the warning the system shows before deactivation. The variant
        // depends on whether a Google account is present.
        if (GoogleAppUtil.isGoogleAccountPresent(context))
            return context.getString(R.string.deactivate_admin_warning);
        else
            return context.getString(R.string.deactivate_admin_warning_no_gms);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.debug(logTag, "Device admin disabled.");

        Intent tmmsIntent = new Intent();
        tmmsIntent.setAction("com.pelsavio.tmmssuite.ADMIN_DEACTIVE");
        // Only receivers holding the named permission get this broadcast; onEnabled sends
        // ADMIN_ACTIVE the same way.
        context.sendBroadcast(tmmsIntent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.debug(logTag, "device admin enabled");

        Intent tmmsIntent = new Intent();
        tmmsIntent.setAction("com.pelsavio.tmmssuite.ADMIN_ACTIVE");
        context.sendBroadcast(tmmsIntent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        // Only handled here below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int userSetting = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
            int failureNum = DeviceAdminUtil.getFailedPasswordAttempts(context);
            if (failureNum == 0) { // Fall back to our own counter when the system reports none.
                failureNum = AppPrefs.getSnoopCameraSystemIncorrectAttempts() + 1;
                AppPrefs.setSnoopCameraSystemIncorrectAttempts(failureNum);
            }

            // Example: with threshold 3, the third counted failure triggers a snapshot if the
            // switch is on and more than 10000 ms have passed since the last one. With the
            // fallback counter, which is reset to 0 afterwards, the count restarts and the third
            // failure after that triggers again.
            Long current = System.currentTimeMillis();
            Logger.debug(logTag, "password failed times:" + failureNum + ";lastTick:" + lastFailureTime +
                    ";interval:" + (current - lastFailureTime));
            // At most one snapshot every 10 seconds.
            if (failureNum > 0 && failureNum % userSetting == 0 && current - lastFailureTime > 10000 &&
                    AppPrefs.getSnoopCameraSwitchStatus()) {
                Intent tmmsIntent = new Intent();
                tmmsIntent.setAction("PASSWORD_FAILURE_TAKE_PICTURE");
                tmmsIntent.putExtra("SnapReason", "SystemLock");
                context.sendBroadcast(tmmsIntent);
                // The timestamp and fallback counter change only when a snapshot is requested, so
                // failures skipped by the 10-second gap keep counting.
                lastFailureTime = current;
                // reset password failed attempts

                AppPrefs.setSnoopCameraSystemIncorrectAttempts(0);
            }
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
    }
}
