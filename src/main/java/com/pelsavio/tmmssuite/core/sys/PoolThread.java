package com.pelsavio.tmmssuite.core.sys;

import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.ActionPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Worker of an ActionPool: takes actions from its queue and executes them until shut down. The
 * "**Exception**" handler runs when an action throws, the "**Cleanup**" handler after each action.
 */
public class PoolThread extends Thread {
    private final BlockingQueue<Action> queue;
    private final long keepAlive;
    private final TimeUnit unit;
    private final ActionPool owner;
    private volatile boolean idle = true;
    private volatile boolean shutdown;
    private Action cleanup;
    private Action exception;

    public PoolThread(BlockingQueue<Action> queue, String name, long keepAlive, TimeUnit unit, ActionPool owner) {
        super(name);
        this.queue = queue;
        this.keepAlive = keepAlive;
        this.unit = unit;
        this.owner = owner;
    }

    public void setHandler(String name, Action action) {
        if ("**Cleanup**".equals(name)) {
            cleanup = action;
        } else if ("**Exception**".equals(name)) {
            exception = action;
        }
    }

    public boolean isIdle() {
        return idle;
    }

    public void shutdown() {
        shutdown = true;
    }

    @Override
    public void run() {
        while (!shutdown) {
            Action action;
            try {
                action = queue.poll(keepAlive, unit);
            } catch (InterruptedException e) {
                continue;
            }
            if (action == null) {
                continue;
            }
            idle = false;
            try {
                action.execute();
            } catch (RuntimeException e) {
                Logger.error(getName(), "action failed in " + owner, e);
                if (exception != null) {
                    exception.execute();
                }
            } finally {
                if (cleanup != null) {
                    cleanup.execute();
                }
                idle = true;
            }
        }
    }
}
