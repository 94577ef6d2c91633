package com.pelsavio.tmmssuite.wtp.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * Room entity for one block or approved list entry in table WtpBWList. Type is the list:
 * 0 WRS approved, 1 PC approved, 2 WRS blocked, 3 PC blocked.
 */
@Entity(tableName = "WtpBWList", indices = {@Index("URL")})
public class BlockedUrlEntry {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String id;
    @ColumnInfo(name = "URL")
    private String url;
    @ColumnInfo(name = "Name")
    private String name;
    @ColumnInfo(name = "Type")
    private int type;

    @Ignore
    public BlockedUrlEntry(String url, String name, int type) {
        this(UUID.randomUUID().toString(), url, name, type);
    }

    public BlockedUrlEntry(@NonNull String id, String url, String name, int type) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.type = type;
    }

    public static boolean isBlackList(int type) {
        return type == 2 || type == 3;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockedUrlEntry && id.equals(((BlockedUrlEntry) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
