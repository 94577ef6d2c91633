package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

/**
 * Fingerprint unlock for the overlay lock screen: posts message 4 to the handler on a match and
 * message 3 when the sensor locks out.
 */
public class FingerprintUnlockView {

    private Context context;
    private Handler handler;
    private String packageName;
    private boolean enabled = false;
    private int failCount = 0;
    private static long lastSnapTime = 0;

    private final FingerprintHelper.FingerprintListener listener = new FingerprintHelper.FingerprintListener() {
        @Override
        public void onFingerprintFailed() {
            failCount++;
            int limitOfUnlock = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
            long currentTime = System.currentTimeMillis();
            if (failCount % limitOfUnlock == 0 && currentTime - lastSnapTime > 10000
                    && AppPrefs.getSnoopCameraSwitchStatus() && !SelfLockChecker.isSelfLockPackage(packageName)) {
                Intent snapIntent = new Intent();
                snapIntent.setAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
                snapIntent.putExtra("SnapReason", packageName);
                context.sendBroadcast(snapIntent);
                lastSnapTime = currentTime;
            }
        }

        @Override
        public void onError(int errorCode, CharSequence errString) {
            Logger.debug("FingerprintUnlockView", "onError " + errorCode + " " + errString);
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onHelp(int helpCode, CharSequence helpString) {
        }

        @Override
        public void onSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            failCount = 0;
            handler.sendEmptyMessage(4);
        }
    };

    public void init(Context context, Handler handler, String packageName) {
        this.context = context;
        this.handler = handler;
        this.packageName = packageName;
    }

    /**
     * True from startAuthentication() until stopAuthentication(true).
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void startAuthentication() {
        enabled = true;
        verifyFingerprint();
    }

    public void verifyFingerprint() {
        FingerprintHelper helper = FingerprintHelper.getInstance();
        helper.setListener(listener);
        helper.authenticate(false);
    }

    public void resetAuthentication() {
        failCount = 0;
        FingerprintHelper.getInstance().cancel();
    }

    /**
     * Stops listening to the sensor; finish also ends fingerprint use for this lock screen.
     */
    public void stopAuthentication(Boolean finish) {
        FingerprintHelper.getInstance().cancel();
        if (finish.booleanValue()) {
            enabled = false;
        }
    }
}
