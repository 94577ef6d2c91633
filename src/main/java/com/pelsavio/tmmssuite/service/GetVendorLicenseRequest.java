package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;

/** Asks the licence server for a licence bundled by the device vendor (by product and vendor id). */
public class GetVendorLicenseRequest extends TmpnJob {
    public GetVendorLicenseRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible, "GetVendorLicenseRequest", ServiceConfig.HTTP_LICENSE_URL + "GetVendorLicense", jobID);
    }

    @Override
    protected void addFields(java.util.Map<String, String> map) {
        map.put("PID", serviceDelegate.prefHelper.pid());
        map.put("VID", getVid(false));
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        NetworkJobManager.LicenseInformation ls = licenseOf(response);
        storeLicenseInfo(false, ls);
        return ls;
    }
}
