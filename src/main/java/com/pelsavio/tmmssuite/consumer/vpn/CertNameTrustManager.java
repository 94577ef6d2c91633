package com.pelsavio.tmmssuite.consumer.vpn;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts the server's certificate only to read its name: it keeps the subject's common name (CN)
 * of the first certificate the server shows. Used to name a host the VPN saw only by its address.
 */
public class CertNameTrustManager implements X509TrustManager {
    private String commonName;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        if (chain != null && chain.length > 0) {
            for (String part : chain[0].getSubjectX500Principal().getName().split(",")) {
                if (part.trim().startsWith("CN=")) {
                    commonName = part.trim().substring(3);
                    break;
                }
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public String getCommonName() {
        return commonName;
    }
}
