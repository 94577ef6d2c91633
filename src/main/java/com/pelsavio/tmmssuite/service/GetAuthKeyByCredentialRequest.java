package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;

/** Signs in with a credential id of the account API; keeps the auth key and licence the server answers. */
public class GetAuthKeyByCredentialRequest extends TmpnJob {
    private final boolean isLogin;

    public GetAuthKeyByCredentialRequest(Boolean isRetryWhenPossible, String credentialId, Boolean isShowErrorMsg, Boolean isLogin, String jobID) {
        super(isRetryWhenPossible, "GetAuthKeyByCredentialRequest", ServiceConfig.HTTP_TMPN_URL + "GetAuthKeyByCredential", jobID,
                "CredentialID", credentialId);
        startJobIntentAction = "com.pelsavio.start.GetAuthKeyByCredentialRequest";
        onSuccessIntentAction = "com.pelsavio.GetAuthKeyByCredentialRequest.succ";
        onErrorIntentAction = "com.pelsavio.GetAuthKeyByCredentialRequest.erro";
        this.isLogin = isLogin;
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        return storeLogin(response, !isLogin);
    }
}
