package com.pelsavio.mpa.datacollect.battery;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counters of the battery statistics; indexed counters hold one value per slot (radio
 * level, CPU). A counter that was not read counts 0.
 */
public class BatteryCounters {
    private final Map<String, Long> counters = new HashMap<>();
    private final Map<String, long[]> indexed = new HashMap<>();
    private final int cpuCount;

    BatteryCounters(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    void put(String key, long value) {
        counters.put(key, value);
    }

    void putIndexed(String key, long[] values) {
        indexed.put(key, values);
    }

    public long getCounter(String key) {
        Long value = counters.get(key);
        return value == null ? 0 : value;
    }

    public long getIndexedCounter(String key, int index) {
        long[] values = indexed.get(key);
        return values == null || index >= values.length ? 0 : values[index];
    }

    public int getCpuCount() {
        return cpuCount;
    }
}
