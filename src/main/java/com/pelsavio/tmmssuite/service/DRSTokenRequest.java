package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;

/** Gets a one-time token for a device report, then starts the report (DRSReportRequest) with it. */
public class DRSTokenRequest extends TmpnJob {
    static volatile String token = null;

    public DRSTokenRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible, "DRSTokenRequest", ServiceConfig.HTTP_TMPN_URL + "DRSToken", jobID);
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        token = response.optString("Token");
        serviceDelegate.storeAndExcuteJob("com.pelsavio.tmmssuite.start.DRSReportRequest", new Object[]{true, "network", "wifi",
                NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.BACKGROUND)});
        return null;
    }
}
