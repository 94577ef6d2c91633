package com.pelsavio.tmmssuite.consumer.wtp.common;

/**
 * EventBus message of the Wi-Fi check chain and the content shield screens: a name, an int
 * result and, for "cert_detect", the issuer of a certificate that is not trusted.
 */
public class WifiCheckEvent {
    private final String type;
    private int value;
    private String certIssuer;

    public WifiCheckEvent(String type) {
        this.type = type;
    }

    public WifiCheckEvent(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public WifiCheckEvent(String type, String certIssuer) {
        this.type = type;
        this.certIssuer = certIssuer;
    }

    public WifiCheckEvent withValue(int value) {
        this.value = value;
        return this;
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public String getCertIssuer() {
        return certIssuer;
    }
}
