package com.pelsavio.tmmssuite.core.base;

/**
 * Typed key of a DataMap. Two keys with the same name are the same key; the default value is what
 * a map answers when it holds nothing under the key.
 */
public class DataKey<T> {
    protected String name;
    protected T defaultValue;

    public DataKey(String name) {
        this(name, null);
    }

    public DataKey(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataKey && name.equals(((DataKey<?>) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
