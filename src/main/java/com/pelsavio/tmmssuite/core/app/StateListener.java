package com.pelsavio.tmmssuite.core.app;

/**
 * Asked before a step runs or a check is made; false stops it. onEvent and isActive are one
 * callback under two names.
 */
public abstract class StateListener {
    public abstract boolean isActive(String key, String ui);

    public boolean onEvent(String actionName, String phase) {
        return isActive(actionName, phase);
    }
}
