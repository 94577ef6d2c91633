package com.pelsavio.socialprivacyscanner.util;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * False for null, empty and whitespace-only text.
     */
    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }
}
