/*
 * Batches checked and blocked counts per key in memory and writes them to the usage repository
 * from a Timer thread after a delay. The first call of each batch schedules a one-shot task; that
 * task writes one row per key and resets the sums. Caller threads and the timer thread touch the
 * sums and flags only while holding the lock object.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepository;
import com.pelsavio.tmmssuite.consumer.util.usagedata.wrs.WrsUsageRepository;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UsageAccumulator {
    private final String tag = "ASyncDbTask";
    /**
     * The constructor always overwrites this default.
     */
    private int flushIntervalMs = 5 * 1000;
    private Map<String, Integer> checkedCounts = new HashMap<String, Integer>();
    private Map<String, Integer> blockedCounts = new HashMap<String, Integer>();
    private boolean flushScheduled = false;
    /**
     * Batch totals, used only to decide whether a flush has anything to write.
     */
    private int totalChecked = 0;
    private int totalBlocked = 0;

    private Timer flushTimer;
    private TimerTask flushTask;
    private final Object lock;

    /**
     * new Timer() starts a non-daemon background thread; flushInterval is the delay in
     * milliseconds.
     */
    public UsageAccumulator(int flushInterval) {
        checkedCounts.clear();
        blockedCounts.clear();
        flushTimer = new Timer();
        flushTask = null;
        lock = new Object();
        flushIntervalMs = flushInterval;
    }

    public void accumulate(final UsageRepository dao, final String key, int checked, int blocked) {
        // The cast throws unless getDao returns a WrsUsageRepository. Only the dao from the call
        // that schedules a batch is used by its flush, so counts added later in that batch are
        // written through it.
        final WrsUsageRepository wrsDao = (WrsUsageRepository) dao.getDao();
        synchronized (lock) {
            totalChecked += checked;
            totalBlocked += blocked;

            Integer oldChecked = checkedCounts.get(key);
            if (oldChecked == null) {
                oldChecked = 0;
            }
            // The sum for each key runs on: 2 checked and then 3 checked for the same key stores
            // 5.
            checked += oldChecked;
            checkedCounts.put(key, checked);

            Integer oldBlocked = blockedCounts.get(key);
            if (oldBlocked == null) {
                oldBlocked = 0;
            }
            blocked += oldBlocked;
            blockedCounts.put(key, blocked);

            // Later calls within the interval only add to the sums.
            if (!flushScheduled) {
                flushScheduled = true;
                if (flushTask != null) {
                    flushTask.cancel();
                    Logger.debug(tag, "mTask.cancel old");
                }
                flushTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (totalChecked > 0 || totalBlocked > 0) {
                                if (wrsDao != null) {
                                    // Each accumulate call puts its key into both maps, so
                                    // iterating checkedCounts covers every key.
                                    for (String pkg : checkedCounts.keySet()) {
                                        Integer checked = checkedCounts.get(pkg);
                                        if (checked == null) {
                                            checked = 0;
                                        }
                                        Integer blocked = blockedCounts.get(pkg);
                                        if (blocked == null) {
                                            blocked = 0;
                                        }
                                        Logger.debug(tag, "increaseDbUsage, addItem: checkedVal: " + checked + ", blockedVal: " + blocked + ", pkg: " + pkg);
                                        // Each row is stamped with the flush time, not the time of
                                        // the calls it sums.
                                        wrsDao.addUsageFromMillis(System.currentTimeMillis(), checked, blocked, 0, 0, pkg);
                                    }
                                }

                                // When wrsDao is null the sums are dropped without being written.
                                checkedCounts.clear();
                                blockedCounts.clear();
                                totalChecked = totalBlocked = 0;

                                if (flushTask != null) {
                                    flushTask.cancel();
                                    Logger.debug(tag, "mTask.cancel completed");
                                }
                                flushScheduled = false;
                            } else {
                                // Totals that are zero or negative write nothing; the maps are
                                // just cleared.
                                checkedCounts.clear();
                                blockedCounts.clear();
                                flushScheduled = false;
                            }
                        }
                    }
                };
                // Runs once after flushIntervalMs; the next batch gets a new task.
                flushTimer.schedule(flushTask, flushIntervalMs);
            }
        }
    }
}
