package com.pelsavio.tmmssuite.core.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of typed values. A key with no value reads as the key's default; setting null removes the
 * value.
 */
public class DataMap {
    private final Map<DataKey<?>, Object> values;

    public DataMap() {
        this(new HashMap<DataKey<?>, Object>());
    }

    @SuppressWarnings("unchecked")
    public DataMap(Map map) {
        values = map;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataKey<T> key) {
        Object v = values.get(key);
        return v != null ? (T) v : key.getDefaultValue();
    }

    public <T> void set(DataKey<T> key, T value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void del(DataKey<?> key) {
        values.remove(key);
    }
}
