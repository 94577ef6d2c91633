package com.pelsavio.tmmssuite.service;

/** Acknowledges a remote command the device has taken (see ConfirmCommandRequest). */
public class AcceptedCommandRequest extends TmpnJob {
    public AcceptedCommandRequest(Boolean isRetryWhenPossible, String transactionId, String command, String jobID) {
        super(isRetryWhenPossible, "AcceptedCommandRequest", ServiceConfig.HTTP_TMPN_URL + "AcceptedCommand", jobID,
                "TransactionID", transactionId, "Command", command);
    }
}
