package com.pelsavio.tmmssuite.core.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.tmmssuite.core.base.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ActionPoolTest {

    /** An action written with init() runs when the pool executes it; stop() ends the pool and runs the finalize action. */
    @Test
    public void runsInitActionsOnWorkersAndFinalizesOnStop() throws Exception {
        ActionPool pool = new ActionPool(2);
        assertFalse(pool.isStopped());
        final CountDownLatch ran = new CountDownLatch(2);
        final AtomicInteger finalized = new AtomicInteger();
        Action work = new Action() {
            @Override
            public boolean init() {
                ran.countDown();
                return true;
            }
        };
        pool.submit("**Finalize**", new Action() {
            @Override
            public boolean execute() {
                finalized.incrementAndGet();
                return true;
            }
        });
        pool.start();
        pool.submit("**Default**", work);
        pool.submit("no-such-queue", work.clone());
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        pool.stop();
        assertTrue(pool.isStopped());
        assertEquals(1, finalized.get());
    }

    /** An action that throws makes the worker run the exception handler and keeps the worker alive. */
    @Test
    public void failingActionRunsExceptionHandler() throws Exception {
        ActionPool pool = new ActionPool(1);
        final CountDownLatch handled = new CountDownLatch(2);
        final CountDownLatch after = new CountDownLatch(1);
        // The handler is also queued once when submitted, so it runs once before the failure.
        pool.submit("**Exception**", new Action() {
            @Override
            public boolean execute() {
                handled.countDown();
                return true;
            }
        });
        pool.start();
        pool.submit("**Default**", new Action() {
            @Override
            public boolean execute() {
                throw new IllegalStateException("boom");
            }
        });
        pool.submit("**Default**", new Action() {
            @Override
            public boolean execute() {
                after.countDown();
                return true;
            }
        });
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertTrue(after.await(5, TimeUnit.SECONDS));
        pool.stop();
    }
}
