package com.pelsavio.tmmssuite.wtp.urlcheck;

/**
 * Gives the rating server URL template: true for browser checks, false for IM checks.
 */
public interface ServerUrlFunction {
    String getWrsUrl(boolean httpsReq);
}
