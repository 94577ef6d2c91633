package com.pelsavio.tmmssuite.service;

/** SetLicenseRequest for SKUs of the GK subscription line. */
public class GKIAPSubscriptionRequest extends SetLicenseRequest {
    public GKIAPSubscriptionRequest(Boolean isRetryWhenPossible, String sn, String orderId, Integer seats, String vid, String pid,
            String newPid, String jobID) {
        super("GKIAPSubscriptionRequest", isRetryWhenPossible, sn, orderId, seats, vid, pid, newPid, jobID);
    }
}
