package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.drs.DrsReportHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Sends the hashed network report signed with the token of DRSTokenRequest; the next report is due in a week. */
public class DRSReportRequest extends TmpnJob {
    private final String category;
    private final String dataType;

    public DRSReportRequest(Boolean isRetryWhenPossible, String category, String dataType, String jobID) {
        super(isRetryWhenPossible, "DRSReportRequest", ServiceConfig.HTTP_TMPN_URL + "DRSReport", jobID,
                "Category", category, "DataType", dataType);
        this.category = category;
        this.dataType = dataType;
    }

    @Override
    protected void addFields(Map<String, String> map) {
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("category", category);
        root.put("data_type", dataType);
        root.put("network", DrsReportHelper.collectNetworkInfo(serviceDelegate.getApplicationContext()).toArray(new HashMap[0]));
        String data = DrsReportHelper.toJsonString(root);
        String token = DRSTokenRequest.token == null ? "" : DRSTokenRequest.token;
        map.put("Token", token);
        map.put("Data", data);
        map.put("Signature", DrsReportHelper.hmacSha256(token, data));
    }

    @Override
    protected Serializable onResponse(JSONObject response) throws JSONException {
        DrsReportHelper.saveReportState(7);
        return null;
    }
}
