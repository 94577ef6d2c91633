package com.pelsavio.appreport.model;

/**
 * One blocked-page row: the category name, the page URL and the time it was blocked. Fixed at
 * construction.
 */
public class ItemDetail {
    private String description;
    private String url;
    private long time;

    public ItemDetail(String description, String url, long time) {
        this.description = description;
        this.url = url;
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }
}
