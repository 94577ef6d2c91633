package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;

/** Fetches the marketing message (Base64 JSON) a PMAC push announced; PmacMessageReceiver shows it. */
public class GetPopupByDeviceRequest extends TmpnJob {
    public GetPopupByDeviceRequest(Boolean isRetryWhenPossible, String transactionId, String jobID) {
        super(isRetryWhenPossible, "GetPopupByDeviceRequest", ServiceConfig.HTTP_TMPN_URL + "GetPopupByDevice", jobID,
                "TransactionID", transactionId);
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        return response.optString("Popup");
    }
}
