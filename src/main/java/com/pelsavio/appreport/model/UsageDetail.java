/*
 * Immutable pair of a name and a long time value.
 */
package com.pelsavio.appreport.model;

public class UsageDetail {
    private String name;
    private long time;

    public UsageDetail(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }
}
