package com.pelsavio.tmmssuite.monitor.state;

import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named state-check actions that share one state map: start() runs each action, in the order
 * set, on that map, where it publishes what it found (e.g. the device admin state).
 */
public class StateActionRegistry {
    public static final String checkAdminAction = "checkAdminAction";
    public static final DataKey<Boolean> keyAdminActive = new DataKey<Boolean>("KeyAdminActive", false);

    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    private final DataMap state = new DataMap();

    public void setAction(String name, Action action) {
        actions.put(name, action);
    }

    public void start() {
        for (Action action : actions.values()) {
            action.setData(state);
            action.execute();
        }
    }
}
