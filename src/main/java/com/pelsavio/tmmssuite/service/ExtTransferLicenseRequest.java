package com.pelsavio.tmmssuite.service;

import java.util.Map;

/** Moves the licence seat of another device (from ExtGetTransferLicenseListRequest) to this one. */
public class ExtTransferLicenseRequest extends TmpnJob {
    public ExtTransferLicenseRequest(Boolean isRetryWhenPossible, String uniqueId, String serial, String licenseGuid, String pid,
            String vid, String transferType, String salesItemSubId, String jobID) {
        super(isRetryWhenPossible, "ExtTransferLicenseRequest", ServiceConfig.HTTP_LICENSE_URL + "ExtTransferLicense", jobID,
                "FromUniqueID", uniqueId, "Serial", serial, "LicenseGUID", licenseGuid, "PID", pid, "VID", vid,
                "TransferType", transferType, "SalesItemSubID", salesItemSubId);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }
}
