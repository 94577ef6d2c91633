package com.pelsavio.tmmssuite.service;

import android.os.Build;

import com.pelsavio.tmmssuite.util.ViewUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/** Sends the device's name, model and versions; with a name given (isUi, name, id) it renames the device. */
public class UpdateDeviceInfoRequest extends TmpnJob {
    private final String displayName;

    public UpdateDeviceInfoRequest(Boolean isRetryWhenPossible, String jobID) {
        this(isRetryWhenPossible, null, jobID);
    }

    public UpdateDeviceInfoRequest(Boolean isRetryWhenPossible, String displayName, String jobID) {
        super(isRetryWhenPossible, "UpdateDeviceInfoRequest", ServiceConfig.HTTP_TMPN_URL + "UpdateDeviceInfo", jobID);
        this.displayName = displayName;
        if (displayName != null) {
            startJobIntentAction = "com.pelsavio.tmmssuite.start4displayname.UpdateDeviceInfoRequest";
        }
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("DisplayName", displayName != null ? displayName : serviceDelegate.prefHelper.displayName());
        map.put("Model", Build.MODEL);
        map.put("OSVersion", Build.VERSION.RELEASE);
        map.put("PlatformVersion", ViewUtil.getPlatformVersion());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        if (displayName != null) {
            storeDisplayName(false, displayName);
        }
        serviceDelegate.prefHelper.setPlatformVer(ViewUtil.getPlatformVersion());
        return null;
    }
}
