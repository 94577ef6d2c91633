package com.pelsavio.tmmssuite.service;

import java.util.Map;

/** Puts this device on a spare seat of a licence the account already owns. */
public class RegisterWithExistLicenseRequest extends TmpnJob {
    public RegisterWithExistLicenseRequest(Boolean isRetryWhenPossible, Boolean isShowErrorMsg, Boolean isNextContinue, String jobID) {
        super(isRetryWhenPossible, "RegisterWithExistLicenseRequest", ServiceConfig.HTTP_LICENSE_URL + "RegisterWithExistLicense", jobID);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("Serial", getSerial(false, true));
    }
}
