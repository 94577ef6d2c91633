package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;

/**
 * Shows the lost-device lock and keeps it up while the device is locked: the overlay
 * (LockScreenUIService) where drawing over other apps is allowed, otherwise LockScreenActivity.
 * While hideUi is set (an emergency or incoming call) the lock is left down.
 */
public class LockPhoneThread implements Runnable {
    private static final String TAG = LogTagUtil.getTag(LockPhoneThread.class);
    private static final long CHECK_INTERVAL = 1000;

    /** Set when the Android user has left or the lock was lifted: the thread ends. */
    public static volatile boolean userInBackground = false;
    /** Cleared only while another Android user is in front; receivers do nothing then. */
    public static volatile boolean userInForeground = true;
    public static volatile boolean fromSimLock = false;
    public static volatile boolean hideUi = false;
    /** The lock screen offers "report a problem" (the SIM-lock log) for SIM locks. */
    public static volatile boolean reportBugEnabled = false;
    public static volatile boolean skipLock = false;
    static volatile boolean stopped = false;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LockPhoneThread(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        reportBugEnabled = fromSimLock;
        AppPrefs.init(context);
        Logger.info(TAG, "lock thread start, sim lock: " + fromSimLock);
        while (!stopped && !userInBackground && AppPrefs.isLocked()) {
            if (!hideUi) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLock();
                    }
                });
            }
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
        Logger.info(TAG, "lock thread end");
    }

    private void showLock() {
        if (stopped || userInBackground || hideUi || !AppPrefs.isLocked()) {
            return;
        }
        if (PermissionUtil.isOverlayAllowed(context)) {
            if (!LockScreenUIService.isLockActive()) {
                context.startService(new Intent(context, LockScreenUIService.class));
            }
        } else {
            Intent intent = new Intent(context, LockScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    /** Ends the thread and takes the overlay or the lock screen down. */
    public static void stopLock(Context context) {
        stopped = true;
        LockScreenUIService.dismiss();
        LockScreenActivity.dismiss();
    }
}
