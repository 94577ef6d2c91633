package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;

/** Asks the licence server about an activation code: used, over seat, its account, type and channel. */
public class GetActivateCodeInfoRequest extends TmpnJob {
    public GetActivateCodeInfoRequest(Boolean isRetryWhenPossible, String ac, String jobID) {
        super(isRetryWhenPossible, "GetActivateCodeInfoRequest", ServiceConfig.HTTP_LICENSE_URL + "GetActivateCodeInfo", jobID,
                "ActivationCode", ac);
    }

    @Override
    protected Serializable onResponse(JSONObject r) {
        return new NetworkJobManager.ActivateCodeInfo(r.optBoolean("IsUsed"), r.optBoolean("IsOverSeat"),
                r.optString("ActivateCodeAccount"), r.optString("ActivateCodeType"), r.optString("Channel"));
    }
}
