package com.pelsavio.tmmssuite.core.base;

/**
 * One unit of work run on a DataMap. Subclasses override execute() or init(): both name the same
 * step, execute() runs init().
 */
public abstract class Action implements Cloneable {
    public static final DataKey<Integer> resultKey = new DataKey<Integer>("KeyActionResult");

    protected DataMap data;

    public boolean execute() {
        return init();
    }

    public boolean init() {
        return true;
    }

    public void setData(DataMap data) {
        this.data = data;
    }

    public <T> T getSetting(DataKey<T> key) {
        return data != null ? data.get(key) : key.getDefaultValue();
    }

    public <T> T getValue(DataKey<T> key) {
        return getSetting(key);
    }

    public String getName() {
        return getClass().getName();
    }

    /** Hands an event to this action: it runs once on the event's data. */
    public void dispatchAction(DataMap event) {
        setData(event);
        execute();
    }

    public void flush() {
    }

    public void commit() {
    }

    public void finish() {
        release();
    }

    public void release() {
        data = null;
    }

    @Override
    public Action clone() {
        try {
            return (Action) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
