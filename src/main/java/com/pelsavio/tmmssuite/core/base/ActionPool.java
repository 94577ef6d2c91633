package com.pelsavio.tmmssuite.core.base;

/** Runs submitted actions on named queues. */
public interface ActionPool {
    void start();

    void submit(String queue, Action action);

    void stop();
}
