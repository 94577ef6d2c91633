package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/** Gives the server the push registration id; it is stored only once the server has it. */
public class RegisterDestinationIDRequest extends TmpnJob {
    private final String registrationId;

    public RegisterDestinationIDRequest(Boolean isRetryWhenPossible, String registrationId, String jobID) {
        super(isRetryWhenPossible, "RegisterDestinationIDRequest", ServiceConfig.HTTP_TMPN_URL + "RegisterDestinationID", jobID,
                "DestinationID", registrationId);
        this.registrationId = registrationId;
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        serviceDelegate.prefHelper.setGcmRegistrationIDWithPidCheck(registrationId, serviceDelegate.prefHelper.pid());
        return null;
    }
}
