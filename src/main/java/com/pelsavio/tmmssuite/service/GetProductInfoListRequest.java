package com.pelsavio.tmmssuite.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** Lists the products this edition sells in the app. */
public class GetProductInfoListRequest extends TmpnJob {
    public GetProductInfoListRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible, "GetProductInfoListRequest", ServiceConfig.HTTP_LICENSE_URL + "GetProductInfoList", jobID);
    }

    @Override
    protected void addFields(java.util.Map<String, String> map) {
        map.put("PID", serviceDelegate.prefHelper.pid());
    }

    @Override
    protected Serializable onResponse(JSONObject response) throws JSONException {
        JSONArray list = response.optJSONArray("Products");
        ProductInfoItem[] items = new ProductInfoItem[list == null ? 0 : list.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = ProtocolJsonParser.fillSimpleParameters(ProductInfoItem.class, list.getString(i), null);
        }
        return items;
    }
}
