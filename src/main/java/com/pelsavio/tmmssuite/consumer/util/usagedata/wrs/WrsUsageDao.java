/*
 * Declares the Room queries on wrs_usage: reads by a CheckTime range or after a time, deletion
 * before a cutoff, and insertion that replaces any row with the same _id.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.wrs;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * DAO for WRS usage entries.
 */
@Dao
public interface WrsUsageDao {

  /**
   * BETWEEN includes both start and end.
   */
  @Query("SELECT * from wrs_usage where CheckTime between :start and :end")
  List<WrsUsage> getUsagesBetween(long start, long end);

  /**
   * The comparison is strict, so a row whose CheckTime equals time is left out.
   */
  @Query("SELECT * from wrs_usage where CheckTime > :time")
  List<WrsUsage> getUsagesSince(long time);

  /**
   * The comparison is strict, so a row whose CheckTime equals time survives.
   */
  @Query("DELETE FROM wrs_usage where CheckTime < :time")
  void deleteBefore(long time);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(WrsUsage wrsUsage);
}
