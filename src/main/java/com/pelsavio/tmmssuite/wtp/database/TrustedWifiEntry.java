package com.pelsavio.tmmssuite.wtp.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * Room entity for one trusted Wi-Fi network in table TrustedWifi, keyed by its BSSID.
 */
@Entity(tableName = "TrustedWifi", indices = {@Index("Bssid")})
public class TrustedWifiEntry {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String id;
    @ColumnInfo(name = "Bssid")
    private String bssid;
    @ColumnInfo(name = "Name")
    private String name;
    @ColumnInfo(name = "DateCreated")
    private long dateCreated;

    @Ignore
    public TrustedWifiEntry(String bssid, String ssid) {
        this(UUID.randomUUID().toString(), bssid, ssid, System.currentTimeMillis());
    }

    public TrustedWifiEntry(@NonNull String id, String bssid, String name, long dateCreated) {
        this.id = id;
        this.bssid = bssid;
        this.name = name;
        this.dateCreated = dateCreated;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getBssid() {
        return bssid;
    }

    public String getName() {
        return name;
    }

    public String getSsid() {
        return name;
    }

    public long getDateCreated() {
        return dateCreated;
    }
}
