package com.pelsavio.tmmssuite.core.app.module;

import com.pelsavio.tmmssuite.core.app.StateListener;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * A monitoring module: actions registered by key, named listeners that switch checks on and off,
 * and a handler action through which monitors hand their events to dispatchAction.
 */
public abstract class ModuleBase {
    public static final DataKey<String> nameKey = new DataKey<String>("KeyModuleName");

    protected DataMap properties = new DataMap();

    private final Map<String, StateListener> listeners = new HashMap<String, StateListener>();

    private boolean ready;

    private final Action handler = new Action() {
        @Override
        public void dispatchAction(DataMap event) {
            ModuleBase.this.dispatchAction(event);
        }
    };

    public void initialize() {
    }

    public void registerAction(DataKey<Action> key, Action action) {
        properties.set(key, action);
    }

    public synchronized void registerListener(String name, StateListener listener) {
        listeners.put(name, listener);
    }

    public void start() {
        initialize();
        ready = startMonitoring();
    }

    public boolean isReady() {
        return ready;
    }

    protected Action getHandler() {
        return handler;
    }

    /** True when the listener registered under this name reports active. */
    protected synchronized boolean matchUrl(String name) {
        StateListener listener = listeners.get(name);
        return listener != null && listener.isActive(name, properties.get(nameKey));
    }

    protected abstract void dispatchAction(DataMap event);

    protected abstract boolean startMonitoring();
}
