package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/** Extends the account's licence with an activation code at the licence server. */
public class ExtendLicenseByACRequest extends TmpnJob {
    private final String ac;

    public ExtendLicenseByACRequest(Boolean isRetryWhenPossible, String ac, String jobID) {
        super(isRetryWhenPossible, "ExtendLicenseByACRequest", ServiceConfig.HTTP_LICENSE_URL + "ExtendLicenseByAC", jobID,
                "ActivationCode", ac);
        this.ac = ac;
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        storeLastAk(false, ac);
        storeLicenseInfo(false, licenseOf(response));
        return null;
    }
}
