package com.pelsavio.billingsecurity.device;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Device check of Pay Guard: asks the device-integrity service at most once per interval and
 * keeps its basic-integrity answer.
 */
public class DeviceStatusChecker {

    static final long CHECK_INTERVAL = 10 * 86400000L;

    public static boolean isDeviceSecure() {
        return AppPrefs.getLastSafetynetBasicintegrity();
    }

    public static boolean isSafetyNetRequired() {
        return System.currentTimeMillis() - AppPrefs.getLastSafetynetTime() >= CHECK_INTERVAL;
    }

    /**
     * Runs on the caller's thread and always ends with an action_safetynet_finish event.
     */
    public static void runSafetyNetCheck(Context context) {
        String result;
        try {
            byte[] nonce = new byte[24];
            new SecureRandom().nextBytes(nonce);
            String jws = SafetyNet.getClient(context).attest(nonce, context.getPackageName()).getJwsResult();
            JSONObject payload = new JSONObject(new String(Base64.decode(jws.split("\\.")[1], Base64.URL_SAFE)));
            if (!Base64.encodeToString(nonce, Base64.NO_WRAP).equals(payload.optString("nonce"))) {
                throw new IllegalStateException("nonce mismatch");
            }
            boolean basicIntegrity = payload.optBoolean("basicIntegrity");
            AppPrefs.setLastSafetynetTime(System.currentTimeMillis());
            AppPrefs.setLastSafetynetBasicintegrity(basicIntegrity);
            if (!basicIntegrity) {
                result = FirebaseEventTracker.RESULT_NOT_BASIC_INTEGRITY;
            } else if (!payload.optBoolean("ctsProfileMatch")) {
                result = FirebaseEventTracker.RESULT_NOT_CTS_PROFILE_MATCH;
            } else {
                result = FirebaseEventTracker.RESULT_SAFE;
            }
        } catch (Exception e) {
            result = FirebaseEventTracker.RESULT_ERROR;
        }
        FirebaseEventTracker.getInstance(context).logPayGuardDeviceCheck(result);
        EventBus.getDefault().post(new ActionEvent("action_safetynet_finish"));
    }
}
