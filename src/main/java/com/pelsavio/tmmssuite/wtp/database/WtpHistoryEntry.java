/*
 * Records one checked URL as a Room row of the WtpHistory table, with the requesting package,
 * type, category, level, creation time and a purged flag. The short constructor supplies a random
 * UUID id, the current time and purged 0. The full constructor rebuilds rows that Room reads. The
 * DAO's history queries filter on Type and Purged and order by DateCreated, so these columns
 * decide which observed list a row appears in and when it is hidden or removed.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.Date;
import java.util.UUID;

@Entity(tableName = "WtpHistory")
public class WtpHistoryEntry {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String historyId;
    @ColumnInfo(name = "Type")
    private int type;
    @ColumnInfo(name = "URL")
    private String url;
    /**
     * This is the only column in this entity that is marked index = true.
     */
    @ColumnInfo(index = true, name = "PkgName")
    private String pkgName;
    @ColumnInfo(name = "Category")
    private int category;
    @ColumnInfo(name = "Level")
    private int level;
    @ColumnInfo(name = "DateCreated")
    private long dateCreated;
    /**
     * 0 means the row is visible. The purge queries set it to 1, which hides the row from
     * observeWrsHistory and observePcHistory without deleting it.
     */
    @ColumnInfo(name = "Purged")
    private int purged;

    @Ignore
    public WtpHistoryEntry(String url,
                           String pkgName,
                           int type,
                           int category,
                           int level) {
        this(UUID.randomUUID().toString(), url, pkgName, type, category, level, new Date().getTime(), 0);
    }

    public WtpHistoryEntry(@NonNull String historyId,
                           String url,
                           String pkgName,
                           int type,
                           int category,
                           int level,
                           long dateCreated,
                           int purged) {
        this.historyId = historyId;
        this.type = type;
        this.url = url;
        this.pkgName = pkgName;
        this.category = category;
        this.level = level;
        this.dateCreated = dateCreated;
        this.purged = purged;
    }

    @NonNull
    public String getHistoryId() {
        return historyId;
    }

    public String getUrl() {
        return url;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public int getPurged() {
        return purged;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof WtpHistoryEntry) {
            WtpHistoryEntry other = (WtpHistoryEntry) o;
            // Only id and category are compared. URL, package, level, date and purged state are
            // ignored, so a purged copy still equals the same row before purging.
            if (other.getHistoryId().equals(historyId) && other.getCategory() == category) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This mixes the same two fields that equals compares. historyId must be non-null here, as
        // its @NonNull annotation requires.
        return 31 * historyId.hashCode() + category;
    }
}
