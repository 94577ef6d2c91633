package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.util.ViewUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/** Tells the server the app now runs at a new platform version. */
public class UpgradeAppRequest extends TmpnJob {
    public UpgradeAppRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible, "UpgradeAppRequest", ServiceConfig.HTTP_TMPN_URL + "UpgradeApp", jobID);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("PlatformVersion", ViewUtil.getPlatformVersion());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        serviceDelegate.prefHelper.setPlatformVer(ViewUtil.getPlatformVersion());
        return null;
    }
}
