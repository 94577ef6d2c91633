package com.pelsavio.tmmssuite.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** Lists the devices of an account whose licence seat can move to this device. */
public class ExtGetTransferLicenseListRequest extends TmpnJob {
    public ExtGetTransferLicenseListRequest(Boolean isRetryWhenPossible, String account, String jobID) {
        super(isRetryWhenPossible, "ExtGetTransferLicenseListRequest", ServiceConfig.HTTP_LICENSE_URL + "ExtGetTransferLicenseList",
                jobID, "Account", account);
    }

    @Override
    protected Serializable onResponse(JSONObject response) throws JSONException {
        JSONArray list = response.optJSONArray("Devices");
        TransferableDeviceInfo[] devices = new TransferableDeviceInfo[list == null ? 0 : list.length()];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = ProtocolJsonParser.fillSimpleParameters(TransferableDeviceInfo.class, list.getString(i), null);
        }
        return devices;
    }
}
