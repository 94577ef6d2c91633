/*
 * Room entity for one row of the scan_usage table: a scan record with counts of scans, concerns,
 * high-risk concerns and fixed items, plus a scan time and a type label. Rows are built with a
 * fresh random id for new records, or with a known id when read back from a cursor. After
 * construction they are read only through getters.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.scan;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.UUID;

@Entity(tableName = "scan_usage")
public class ScanUsage {
    /**
     * Text primary key; inserts use replace on conflict, so of two objects sharing an id only the
     * last one written is kept.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String id;

    @ColumnInfo(name = "ScanCount")
    private int scanCount;

    @ColumnInfo(name = "Concerns")
    private int concerns;

    @ColumnInfo(name = "HighRiskConcerns")
    private int highRiskConcerns;

    @ColumnInfo(name = "Fixed")
    private int fixed;

    @ColumnInfo(name = "ScanTime")
    private long scanTime;

    @ColumnInfo(name = "Type")
    private String type;

    @Ignore
    public ScanUsage(int scanCount, int concerns, int highRiskConcerns, int fixed, long scanTime, String type) {
        this.id = UUID.randomUUID().toString();
        this.scanCount = scanCount;
        this.concerns = concerns;
        this.highRiskConcerns = highRiskConcerns;
        this.fixed = fixed;
        this.scanTime = scanTime;
        this.type = type;
    }

    public ScanUsage(@NonNull String id, int scanCount, int concerns, int highRiskConcerns, int fixed, long scanTime, String type) {
        this.id = id;
        this.scanCount = scanCount;
        this.concerns = concerns;
        this.highRiskConcerns = highRiskConcerns;
        this.fixed = fixed;
        this.scanTime = scanTime;
        this.type = type;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public int getScanCount() {
        return scanCount;
    }

    public int getConcerns() {
        return concerns;
    }

    public int getHighRiskConcerns() {
        return highRiskConcerns;
    }

    public int getFixed() {
        return fixed;
    }

    public long getScanTime() {
        return scanTime;
    }

    public String getType() {
        return type;
    }
}
