package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;

/** Signs the device in with its generated trial account at the licence server. */
public class GetAuthKeyForDeviceTrialRequest extends TmpnJob {
    public GetAuthKeyForDeviceTrialRequest(Boolean isRetryWhenPossible, String account, String password, Boolean isShowErrorMsg, String jobID) {
        super(isRetryWhenPossible, "GetAuthKeyForDeviceTrialRequest", ServiceConfig.HTTP_LICENSE_URL + "GetAuthKeyForDeviceTrial", jobID,
                "Account", account, "Password", password);
        startJobIntentAction = "com.pelsavio.start.GetAuthKeyForDeviceTrialRequest";
        onSuccessIntentAction = "com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ";
        onErrorIntentAction = "com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro";
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        return storeLogin(response, false);
    }
}
