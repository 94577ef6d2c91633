/*
 * Holds one string key and value pair in public, mutable fields.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
