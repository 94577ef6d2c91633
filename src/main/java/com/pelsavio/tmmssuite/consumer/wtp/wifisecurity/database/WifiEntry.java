/*
 * Maps one wifi_history row to an immutable object. The constructor sets all six private fields,
 * and getters expose them; each field is bound to its column by its @ColumnInfo name.
 * WifiHistoryDaoImpl reads rows back through the constructor and writes them through the getters.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "wifi_history")
public class WifiEntry {
    /**
     * WifiRepository fills this with a random UUID string; inserting an entry whose _id already
     * exists replaces that row.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String recordId;

    @ColumnInfo(name = "WifiSSID")
    private String ssid;

    @ColumnInfo(name = "WifiSuspicious")
    private int suspicious;

    @ColumnInfo(name = "WifiPassword")
    private int passwordStatus;

    @ColumnInfo(name = "WifiIssues")
    private int issues;

    /**
     * Queries filter on this value with a strict greater-than and use it as the second sort key.
     */
    @ColumnInfo(name = "CheckDate")
    private long checkDate;

    public WifiEntry(@NonNull String recordId, String ssid, int suspicious, int passwordStatus, int issues, long checkDate) {
        this.recordId = recordId;
        this.ssid = ssid;
        this.suspicious = suspicious;
        this.passwordStatus = passwordStatus;
        this.issues = issues;
        this.checkDate = checkDate;
    }

    @NonNull
    public String getRecordId() {
        return recordId;
    }

    public String getSsid() {
        return ssid;
    }

    public int getSuspicious() {
        return suspicious;
    }

    public int getPasswordStatus() {
        return passwordStatus;
    }

    public int getIssues() {
        return issues;
    }

    public long getCheckDate() {
        return checkDate;
    }
}
