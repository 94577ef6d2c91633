package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/** Registers a store purchase (serial, order, seats, SKU, state, receipt) as the account's licence. */
public class SetLicenseRequest extends TmpnJob {
    public SetLicenseRequest(Boolean isRetryWhenPossible, String sn, String orderId, Integer seats, String vid, String pid,
            String newPid, String jobID) {
        this("SetLicenseRequest", isRetryWhenPossible, sn, orderId, seats, vid, pid, newPid, jobID);
    }

    protected SetLicenseRequest(String name, Boolean isRetryWhenPossible, String sn, String orderId, Integer seats, String vid,
            String pid, String newPid, String jobID) {
        super(isRetryWhenPossible, name, ServiceConfig.HTTP_LICENSE_URL + name.replace("Request", ""), jobID,
                "Serial", sn, "OrderID", orderId, "Seats", String.valueOf(seats), "SKU", vid, "State", pid, "Receipt", newPid);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        NetworkJobManager.LicenseInformation ls = licenseOf(response);
        storeLicenseInfo(false, ls);
        return ls;
    }
}
