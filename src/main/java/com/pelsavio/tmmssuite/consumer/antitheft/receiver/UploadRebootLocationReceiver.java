package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.content.Context;

import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LocationUploader;
import com.pelsavio.tmmssuite.core.sys.Logger;

/**
 * After a restart (and after each SIM check) the location goes to the server, event ED001, while
 * lost device protection is active.
 */
public class UploadRebootLocationReceiver {
    public static void upload(Context context) {
        if (!AntitheftHelper.isLdpServiceActive()) {
            return;
        }
        Logger.info("upload location data, trigger event restart");
        LocationUploader.uploadLocation(context, "ED001");
    }
}
