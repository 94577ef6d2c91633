/*
 * Holds one stored URL lookup as a Room row of the WtpCache table: its type, category, level and
 * score, keyed by a string id and stamped with a creation time in epoch milliseconds. New entries
 * come through the five-argument constructor, which fills in a random UUID and the current time.
 * Room uses the seven-argument constructor when it reads rows back. Equality and hashing look only
 * at id, URL and category, so two rows that differ only in score, level, type or date compare
 * equal.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.Date;
import java.util.UUID;

@Entity(tableName = "WtpCache")
public class WtpCacheEntry {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String cacheId;
    @ColumnInfo(name = "Type")
    private int type;
    @ColumnInfo(name = "URL")
    private String url;
    @ColumnInfo(name = "Category")
    private int category;
    @ColumnInfo(name = "Level")
    private int level;
    @ColumnInfo(name = "Score")
    private int score;
    @ColumnInfo(name = "DateCreated")
    private long dateCreated;

    @Ignore
    public WtpCacheEntry(String url,
                             int type,
                             int category,
                             int level,
                             int score) {
        this(UUID.randomUUID().toString(), url, type, category, level, score, new Date().getTime());
    }

    /**
     * Room's constructor: the parameter names match the fields, so each column maps back to its
     * field by name.
     */
    public WtpCacheEntry(@NonNull String cacheId,
                             String url,
                             int type,
                             int category,
                             int level,
                             int score,
                             long dateCreated) {
        this.cacheId = cacheId;
        this.type = type;
        this.url = url;
        this.category = category;
        this.level = level;
        this.score = score;
        this.dateCreated = dateCreated;
    }

    @NonNull
    public String getCacheId() {
        return cacheId;
    }

    public String getUrl() {
        return url;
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

    public int getScore() {
        return score;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof WtpCacheEntry) {
            WtpCacheEntry other = (WtpCacheEntry) o;
            // hashCode below mixes the same three fields, so entries that are equal here always
            // land in the same hash bucket.
            if (other.getCacheId().equals(cacheId) &&
                    other.getUrl().equals(url) &&
                    other.getCategory() == category) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id or URL contributes 0. For example, an id hash h, a URL hash u and category 5
        // give 31 * (31 * h + u) + 5.
        int result = cacheId != null ? cacheId.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + category;
        return result;
    }
}
