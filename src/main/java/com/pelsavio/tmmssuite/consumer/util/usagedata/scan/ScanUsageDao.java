/*
 * Room query contract for scan_usage: reads by ScanTime range with an optional type exclusion,
 * pruning of old rows, and replace-on-conflict inserts. BETWEEN includes both bounds, and Type !=
 * never matches rows whose Type is NULL.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.scan;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ScanUsageDao {
    @Query("SELECT * from scan_usage where ScanTime between :start and :end")
    List<ScanUsage> getUsagesBetween(long start, long end);

    @Query("SELECT * from scan_usage where Type != :type and (ScanTime between :start and :end)")
    List<ScanUsage> getUsagesBetweenExcludingType(long start, long end, String type);

    @Query("DELETE FROM scan_usage where ScanTime < :time")
    void deleteOlderThan(long time);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ScanUsage usage);
}
