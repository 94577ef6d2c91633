/*
 * Declares two operations on wifi_history. insert overwrites any row with the same _id, and the
 * query returns rows checked after a given time.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface WifiHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WifiEntry entry);

    /**
     * Sorts by WifiIssues ascending, then by newest CheckDate; rows exactly at the bound time are
     * excluded.
     */
    @Query("SELECT * from wifi_history where CheckDate > :time ORDER BY WifiIssues,CheckDate DESC")
    List<WifiEntry> queryRecentWifiHistory(long time);
}
