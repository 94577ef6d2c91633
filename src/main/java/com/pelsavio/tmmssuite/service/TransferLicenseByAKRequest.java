package com.pelsavio.tmmssuite.service;

import java.util.Map;

/** Moves the seat of an activation code that is over its seats to this device. */
public class TransferLicenseByAKRequest extends TmpnJob {
    public TransferLicenseByAKRequest(Boolean isRetryWhenPossible, String ac, String jobID) {
        super(isRetryWhenPossible, "TransferLicenseByAKRequest", ServiceConfig.HTTP_LICENSE_URL + "TransferLicenseByAK", jobID,
                "ActivationCode", ac);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }
}
