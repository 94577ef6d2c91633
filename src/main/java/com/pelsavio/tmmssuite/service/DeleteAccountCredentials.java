package com.pelsavio.tmmssuite.service;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** Deletes a credential of the account (DELETE account.credentials). */
public class DeleteAccountCredentials extends OmegaDeleteAPI {
    private final String credentialId;

    public DeleteAccountCredentials(Boolean isRetryWhenPossible, String credentialId, String jobID) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.tmmssuite.start.DeleteAccountCredentials",
                "com.pelsavio.tmmssuite.DeleteAccountCredentials.succ", "com.pelsavio.tmmssuite.DeleteAccountCredentials.erro",
                ServiceConfig.HTTP_OMEGA_URL + "account.credentials", jobID);
        this.credentialId = credentialId;
    }

    @Override
    protected String genRequestString() throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("credential_id", credentialId);
        String body = ProtocolJsonParser.genJsonObjectFromMap(map).toString();
        customizeHeader(body);
        return body;
    }

    @Override
    protected String processResponseBody(String response) {
        onSuccess(new JobResult());
        serviceDelegate.jobStore.deleteJob(jobID);
        return response;
    }
}
