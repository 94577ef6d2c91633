package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Asks the licence server for the account's licence and keeps it, with the product and vendor ids
 * it answers; CheckPidAndVidDelegate acts when those change.
 */
public class GetLicenseRequest extends TmpnJob {
    public GetLicenseRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible, "GetLicenseRequest", ServiceConfig.HTTP_LICENSE_URL + "GetLicense", jobID);
    }

    @Override
    public void setServiceDelegate(NetworkCommunicationService serviceDelegate) {
        super.setServiceDelegate(serviceDelegate);
        exctuionDelegateList.add(new CheckPidAndVidDelegate(serviceDelegate.getApplicationContext()));
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("PID", serviceDelegate.prefHelper.pid());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        NetworkJobManager.LicenseInformation ls = licenseOf(response);
        storeLicenseInfo(false, ls);
        storeGracePeriodEndDate(false, response.optString("GracePeriodEndDate"));
        storePid(false, response.optString("PID"));
        storeVid(false, response.optString("VID", null));
        return ls;
    }
}
