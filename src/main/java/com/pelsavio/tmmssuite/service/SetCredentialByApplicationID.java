package com.pelsavio.tmmssuite.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** Chooses which of the account's credentials this application uses (PUT account.credentials.choice). */
public class SetCredentialByApplicationID extends OmegaPutAPI {
    private final String credentialId;

    public SetCredentialByApplicationID(Boolean isRetryWhenPossible, String credentialId, String jobID) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.tmmssuite.start.SetCredentialByApplicationID",
                "com.pelsavio.tmmssuite.SetCredentialByApplicationID.succ", "com.pelsavio.tmmssuite.SetCredentialByApplicationID.erro",
                ServiceConfig.HTTP_OMEGA_URL + "account.credentials.choice", jobID);
        this.credentialId = credentialId;
    }

    @Override
    protected String genRequestString() throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("credential_id", credentialId);
        map.put("application_id", "P_TMMS");
        String body = ProtocolJsonParser.genJsonObjectFromMap(map).toString();
        customizeHeader(body);
        return body;
    }

    @Override
    protected String processResponseBody(String response) throws IOException {
        serviceDelegate.prefHelper.setCredential(credentialId);
        onSuccess(new JobResult());
        serviceDelegate.jobStore.deleteJob(jobID);
        return response;
    }
}
