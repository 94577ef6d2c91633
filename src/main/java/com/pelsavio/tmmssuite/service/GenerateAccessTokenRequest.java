package com.pelsavio.tmmssuite.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Gets an access token of the account API, then runs the request named by argument 1 under this
 * job's id and result actions: CreateCredentialRequest (isUi, name, e-mail, password, isLogin, id),
 * QueryCredentialWithClientToken (isUi, name, success action, true, client token, id) or
 * SetCredentialByApplicationID (isUi, name, credential id, id).
 */
public class GenerateAccessTokenRequest extends HTTPPostJob {
    private final Object[] args;

    public GenerateAccessTokenRequest(Object[] args) {
        super((Boolean) args[0], !(Boolean) args[0], true, "com.pelsavio.tmmssuite.start.GenerateAccessTokenRequest",
                "com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ", "com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro",
                ServiceConfig.HTTP_OMEGA_URL + "access_token", (String) args[args.length - 1]);
        this.args = args;
        request.setHeader("Content-Type", "application/json;charset=utf-8");
    }

    @Override
    protected String genRequestString() {
        return "{}";
    }

    private void chain(NetworkBaseJob job) {
        job.onSuccessIntentAction = onSuccessIntentAction;
        job.onErrorIntentAction = onErrorIntentAction;
        job.serviceDelegate = serviceDelegate;
    }

    @Override
    protected String processResponseBody(String body) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        JSONObject response = new JSONObject(body);
        ServiceUtil.access_token = response.getString("access_token");
        ServiceUtil.token_secret_key = response.getString("token_secret_key");
        String next = (String) args[1];
        if (next.endsWith(".CreateCredentialRequest")) {
            HTTPPostJob job = new CreateCredentialRequest(false, (String) args[2], (String) args[3], (Boolean) args[4], jobID);
            chain(job);
            job.internalExcute();
        } else if (next.endsWith(".QueryCredentialWithClientToken")) {
            HTTPPostJob job = new QueryCredentialWithClientToken(false, (String) args[4], jobID);
            chain(job);
            job.onSuccessIntentAction = (String) args[2];
            job.internalExcute();
        } else {
            SetCredentialByApplicationID job = new SetCredentialByApplicationID(false, (String) args[2], jobID);
            chain(job);
            job.internalExcute();
        }
        return "";
    }
}
