package com.pelsavio.tmmssuite.core.app.base;

import com.pelsavio.tmmssuite.core.app.AppTask;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;

/**
 * A task whose outcomes run actions registered by key. start() marks it running and executes it;
 * the task reports its end through setStatus.
 */
public abstract class BaseScanTask {
    private final DataMap data = new DataMap();
    private volatile AppTask.ScanState state = AppTask.ScanState.Idle;

    public void setAction(DataKey<Action> key, Action action) {
        data.set(key, action);
    }

    public void start() {
        state = AppTask.ScanState.Running;
        execute();
    }

    protected void execute() {
    }

    protected abstract void cancel();

    public AppTask.ScanState getState() {
        return state;
    }

    protected void setStatus(int status) {
        state = AppTask.ScanState.values()[status];
    }

    /** Runs the action registered under the key, if any; false when none ran or it failed. */
    protected boolean performAction(DataKey<Action> key) {
        Action action = data.get(key);
        if (action == null) {
            return false;
        }
        action.setData(data);
        boolean ok = action.execute();
        action.release();
        return ok;
    }
}
