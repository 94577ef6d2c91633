package com.pelsavio.tmmssuite.service;

import java.util.concurrent.locks.ReentrantLock;

/** Lets only one job (or login update) at a time run between beforeExcution and afterExcution, process-wide. */
public class ExclusiveJobDelegate implements HTTPPostJob.ExcutionDelegate {
    private static final ReentrantLock LOCK = new ReentrantLock();

    @Override
    public void beforeExcution() {
        LOCK.lock();
    }

    @Override
    public void afterExcution() {
        if (LOCK.isHeldByCurrentThread()) {
            LOCK.unlock();
        }
    }
}
