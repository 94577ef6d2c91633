package com.pelsavio.tmmssuite.service;

import java.util.Map;

/** Asks the server to check an unlock key (MD5 of the password) for a locked device. */
public class DeviceUnlockRequest extends TmpnJob {
    public DeviceUnlockRequest(Boolean isRetryWhenPossible, String unlockKey, String jobID) {
        super(isRetryWhenPossible, "DeviceUnlockRequest", ServiceConfig.HTTP_TMPN_URL + "DeviceUnlock", jobID, "UnlockKey", unlockKey);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }
}
