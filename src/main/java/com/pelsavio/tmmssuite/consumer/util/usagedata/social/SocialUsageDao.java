/*
 * Room DAO for social_usage. It inserts rows and replaces any row that has the same _id, reads
 * rows whose ScanTime falls in a range, and deletes rows older than a cutoff.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.social;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface SocialUsageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SocialUsage socialUsageEntry);

    /**
     * SQL BETWEEN includes both ends. If start is greater than end, no row matches.
     */
    @Query("SELECT * from social_usage where ScanTime between :start and :end")
    List<SocialUsage> getUsageBetween(long start, long end);

    /**
     * The comparison is strict, so a row whose ScanTime equals time is kept.
     */
    @Query("DELETE FROM social_usage where ScanTime < :time")
    void deleteBefore(long time);
}
