package com.pelsavio.tmmssuite.core.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.tmmssuite.core.app.StateListener;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> ran = new CopyOnWriteArrayList<String>();
    private final CountDownLatch done = new CountDownLatch(1);

    private StateMachine machine(ActionPool pool) {
        StateMachine sm = new StateMachine(pool);
        sm.defineStates("[[\"scan\",1,-1],[\"report\",-1]]");
        sm.putAction("scan", step("scan"));
        sm.putAction("report", step("report"));
        sm.putAction("completion", new Action() {
            @Override
            public boolean init() {
                done.countDown();
                return true;
            }
        });
        sm.setData(new DataMap());
        return sm;
    }

    /** Each step's result picks the next state; a negative target ends the run with the completion action. */
    private Action step(final String name) {
        return new Action() {
            @Override
            public boolean init() {
                ran.add(name);
                data.set(Action.resultKey, 1);
                return true;
            }
        };
    }

    @Test
    public void runsStatesInTransitionOrderThenCompletion() throws Exception {
        ActionPool pool = new ActionPool(1);
        pool.start();
        machine(pool).run();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("scan", "report"), ran);
        pool.stop();
    }

    @Test
    public void listenerVetoStopsBeforeFirstStep() throws Exception {
        ActionPool pool = new ActionPool(1);
        pool.start();
        StateMachine sm = machine(pool);
        sm.setListener(new StateListener() {
            @Override
            public boolean isActive(String key, String ui) {
                return false;
            }
        });
        sm.run();
        pool.stop();
        assertTrue(ran.isEmpty());
        assertFalse(done.await(100, TimeUnit.MILLISECONDS));
    }
}
