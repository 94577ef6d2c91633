package com.pelsavio.tmmssuite.service;

import java.util.Map;

/** Registers this device under the signed-in account. */
public class RegisterWithExistAccountRequest extends TmpnJob {
    public RegisterWithExistAccountRequest(Boolean isRetryWhenPossible, Boolean isShowErrorMsg, String jobID) {
        super(isRetryWhenPossible, "RegisterWithExistAccountRequest", ServiceConfig.HTTP_TMPN_URL + "RegisterWithExistAccount", jobID);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("Account", serviceDelegate.prefHelper.account());
    }
}
