package com.pelsavio.mpa.util;

import java.security.MessageDigest;

/**
 * Digests of identifiers the MPA reports instead of the identifiers themselves.
 */
public class CryptoUtil {

    /** SHA-1 of the UTF-8 text in lower-case hex, or null when it cannot be computed. */
    public static String sha1Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
