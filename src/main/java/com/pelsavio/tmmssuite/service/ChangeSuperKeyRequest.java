package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/** Sends the super key (the device's unlock key) and keeps the one the server answers. */
public class ChangeSuperKeyRequest extends TmpnJob {
    public ChangeSuperKeyRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible, "ChangeSuperKeyRequest", ServiceConfig.HTTP_TMPN_URL + "ChangeSuperKey", jobID);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("SuperKey", serviceDelegate.prefHelper.superKey());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        if (response.optString("SuperKey").length() > 0) {
            storeSuperKey(false, response.optString("SuperKey"));
        }
        return null;
    }
}
