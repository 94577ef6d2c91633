package com.pelsavio.tmmssuite.service;

import java.util.Map;

/** Sends the hashed password to the server, which uses it to check remote unlock. */
public class SyncPasswordRequest extends TmpnJob {
    public SyncPasswordRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible, "SyncPasswordRequest", ServiceConfig.HTTP_TMPN_URL + "SyncPassword", jobID);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("Password", serviceDelegate.prefHelper.hashedPassword());
    }
}
