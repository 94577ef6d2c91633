/*
 * Maps one row of the Room table social_usage: a string id plus a scan count, a concern count, a
 * fixed count and a scan time. New entries use the four-argument constructor, which Room ignores
 * and which makes a random UUID for the id. Room and SocialUsageDaoImpl use the five-argument
 * constructor to rebuild rows that already exist. The fields are set only by the constructors and
 * are read through getters.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.social;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.UUID;

@Entity(tableName = "social_usage")
public class SocialUsage {

  @PrimaryKey
  @NonNull
  @ColumnInfo(name = "_id")
  private String uuid;

  @ColumnInfo(name = "ScanCount")
  private int scanCount;

  @ColumnInfo(name = "Concerns")
  private int concerns;

  @ColumnInfo(name = "Fixed")
  private int fixed;

  /**
   * SocialUsageRepository builds its map keys by appending "000" to this value's decimal text, so
   * a stored 1700 becomes the key "1700000".
   */
  @ColumnInfo(name = "ScanTime")
  private long scanTime;

  @Ignore
  public SocialUsage(int scanCount, int concerns, int fixed, long scanTime) {
    // A fresh random id means inserting a new entry adds a row instead of replacing one under the
    // DAO's REPLACE conflict rule.
    this.uuid = UUID.randomUUID().toString();
    this.scanCount = scanCount;
    this.concerns = concerns;
    this.fixed = fixed;
    this.scanTime = scanTime;
  }

  public SocialUsage(@NonNull String uuid, int scanCount, int concerns, int fixed,
      long scanTime) {
    this.uuid = uuid;
    this.scanCount = scanCount;
    this.concerns = concerns;
    this.fixed = fixed;
    this.scanTime = scanTime;
  }

  @NonNull
  public String getUuid() {
    return uuid;
  }

  public int getScanCount() {
    return scanCount;
  }

  public int getConcerns() {
    return concerns;
  }

  public int getFixed() {
    return fixed;
  }

  public long getScanTime() {
    return scanTime;
  }
}
