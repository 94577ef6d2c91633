package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;

/** Signs in with account and password; keeps the auth key and licence the server answers. */
public class GetAuthKeyRequest extends TmpnJob {
    public GetAuthKeyRequest(Boolean isRetryWhenPossible, String account, String password, Boolean isShowErrorMsg, String jobID) {
        super(isRetryWhenPossible, "GetAuthKeyRequest", ServiceConfig.HTTP_TMPN_URL + "GetAuthKey", jobID,
                "Account", account, "Password", password);
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        return storeLogin(response, false);
    }
}
