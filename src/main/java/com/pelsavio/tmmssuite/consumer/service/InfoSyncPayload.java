package com.pelsavio.tmmssuite.consumer.service;

import java.io.Serializable;

/** Account data one edition of the app sends to the others signed in to the same account. */
public class InfoSyncPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String hashedAccount;
    private final String senderPackage;
    private final String hashedPassword;
    private final String superKey;

    public InfoSyncPayload(String hashedAccount, String senderPackage, String hashedPassword, String superKey) {
        this.hashedAccount = hashedAccount;
        this.senderPackage = senderPackage;
        this.hashedPassword = hashedPassword;
        this.superKey = superKey;
    }

    public String getHashedAccount() {
        return hashedAccount;
    }

    public String getSenderPackage() {
        return senderPackage;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public String getSuperKey() {
        return superKey;
    }
}
