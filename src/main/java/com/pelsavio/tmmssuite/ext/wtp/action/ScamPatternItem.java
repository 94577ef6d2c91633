/*
 * Pairs a scam pattern's name attribute with its trimmed key text; setNameAndKey sets both
 * together as each XML item is parsed.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

public class ScamPatternItem {
    private String name;
    private String key;

    public String getName() {
        return this.name;
    }

    public void setNameAndKey(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public String toString() {
        return "Name: " + name + ", Key: " + key;
    }
}
