/*
 * Declares the queries on the check-history table: list all rows, list rows newer than a time,
 * insert-or-replace one row, and prune rows older than a time. Every query that returns rows sorts
 * them by CheckDate, newest first.
 */
package com.pelsavio.billingsecurity.database.history;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {
    @Query("SELECT * from PayGuardHistory ORDER BY CheckDate DESC")
    List<HistoryEntity> getAll();

    @Query("SELECT * from PayGuardHistory where CheckDate > :time ORDER BY CheckDate DESC")
    List<HistoryEntity> getSince(long time);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HistoryEntity history);

    /**
     * Both bounds are strict, so a row whose CheckDate equals time is left out by getSince and
     * kept by deleteBefore.
     */
    @Query("DELETE FROM PayGuardHistory where CheckDate < :time")
    void deleteBefore(long time);
}
