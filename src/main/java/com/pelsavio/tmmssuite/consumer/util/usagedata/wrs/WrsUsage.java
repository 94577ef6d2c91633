/*
 * Maps one row of the Room table wrs_usage: a string id, a check count, a block count, a check
 * time and a package name. New entries use the four-argument constructor, which Room ignores and
 * which makes a random UUID for the id. The five-argument constructor rebuilds stored rows, as
 * WrsUsageDaoImpl does.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.wrs;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.UUID;

@Entity(tableName = "wrs_usage")
public class WrsUsage {

  @PrimaryKey
  @NonNull
  @ColumnInfo(name = "_id")
  private String uuid;

  @ColumnInfo(name = "CheckCount")
  private int checkCount;

  @ColumnInfo(name = "BlockCount")
  private int blockCount;

  /**
   * WrsUsageRepository's addUsageFromMillis stores this value divided by 1000. Its insertUsage
   * stores the value it is given unchanged.
   */
  @ColumnInfo(name = "CheckTime")
  private long checkTime;

  /**
   * Indexed column. It may be null, and null is stored as SQL NULL.
   */
  @ColumnInfo(name = "PackageName", index = true)
  private String packageName;

  @Ignore
  public WrsUsage(int checkCount, int blockCount, long checkTime, String packageName) {
    // A fresh random id makes each new entry its own row under REPLACE.
    this.uuid = UUID.randomUUID().toString();
    this.checkCount = checkCount;
    this.blockCount = blockCount;
    this.checkTime = checkTime;
    this.packageName = packageName;
  }

  public WrsUsage(@NonNull String uuid, int checkCount, int blockCount, long checkTime,
      String packageName) {
    this.uuid = uuid;
    this.checkCount = checkCount;
    this.blockCount = blockCount;
    this.checkTime = checkTime;
    this.packageName = packageName;
  }

  @NonNull
  public String getUuid() {
    return uuid;
  }

  public int getCheckCount() {
    return checkCount;
  }

  public int getBlockCount() {
    return blockCount;
  }

  public long getCheckTime() {
    return checkTime;
  }

  public String getPackageName() {
    return packageName;
  }

  @Override
  public String toString() {
    // WrsUsageRepository's getMonthlyCounts writes this text to its debug log.
    return "mCheckCount: " + checkCount + ", mBlockCount: " + blockCount + ", mCheckTime: " + checkTime
        + ", mPkgName: " + packageName;
  }
}
