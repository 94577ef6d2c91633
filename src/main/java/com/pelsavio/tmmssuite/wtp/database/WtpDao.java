package com.pelsavio.tmmssuite.wtp.database;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * The Data Access Object for the History and Black White List classes for URL blocking.
 * <p>
 * Handles adding, updating, deleting from the DB.
 */

@Dao
public interface WtpDao {
    // Insert BW list entry into the db. If the entry already exists,
    // it is replaced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertBwListEntry(BlockedUrlEntry blockedUrl);

    /**
     * REPLACE only applies when the _id primary key collides. New cache entries always get a fresh
     * UUID, so inserting the same URL again adds a second row instead of overwriting the first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCacheEntry(WtpCacheEntry cacheEntry);

    /**
     * Overwrites an existing row only when the TrustedWifiEntry primary key collides.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTrustedWifi(TrustedWifiEntry trustedWifi);

    // Insert history entry into the db.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertHistoryEntry(WtpHistoryEntry historyUrl);

    // Get the BW list by the type specified.
    @Query("SELECT * FROM WtpBWList WHERE Type = :type")
    List<BlockedUrlEntry> getBwListByType(int type);

    // Get the BW list for live updates.
    @Query("SELECT * FROM WtpBWList WHERE Type = :type")
    LiveData<List<BlockedUrlEntry>> observeBwListByType(int type);

    // Get the wifi list for live updates.
    @Query("SELECT * FROM TrustedWifi ORDER BY DateCreated DESC")
    LiveData<List<TrustedWifiEntry>> observeTrustedWifi();

    // Get the WRS URL history for live updates.
    @Query("SELECT * FROM WtpHistory WHERE Purged = 0 AND (Type = 0 OR Type = 2) ORDER BY DateCreated DESC")
    LiveData<List<WtpHistoryEntry>> observeWrsHistory();

    // Get the PC URL history for live updates.
    @Query("SELECT * FROM WtpHistory WHERE Purged = 0 AND (Type = 1 OR Type = 3) ORDER BY DateCreated DESC")
    LiveData<List<WtpHistoryEntry>> observePcHistory();

    // Delete the URL from the Blacklist/Whitelist or Ignore list by ID.
    @Query("DELETE FROM WtpBWList WHERE _id = :id")
    void deleteBwListById(String id);

    /**
     * Removes every row whose stored URL string matches exactly, including duplicate rows with
     * different ids. UrlCache stores keys with ":port" appended for non-80 ports, so the URL must
     * be passed in that same form.
     */
    @Query("DELETE FROM WtpCache WHERE URL = :url")
    void deleteCacheByUrl(String url);

    // Delete the Trusted Wi-Fi by Bssid.
    @Query("DELETE FROM TrustedWifi WHERE Bssid = :bssid")
    void deleteTrustedWifiByBssid(String bssid);

    // Clear the Trusted Wi-Fi list.
    @Query("DELETE FROM TrustedWifi")
    void deleteAllTrustedWifi();

    // Delete BW-list by type.
    @Query("DELETE FROM WtpBWList WHERE Type = :type")
    void deleteBwListByType(int type);

    // Update the URL to the new url parameter, given the id.
    @Query("UPDATE WtpBWList SET URL = :url, Name = :name WHERE _id = :id")
    void updateBwListEntry(String id, String url, String name);

    // Get the history that was added after the time passed in.
    @Query("SELECT * FROM WtpHistory WHERE DateCreated >:dateCreated ORDER BY DateCreated DESC")
    List<WtpHistoryEntry> getHistorySince(long dateCreated);

    // Delete the history entries that were added before the given time.
    @Query("DELETE FROM WtpHistory WHERE DateCreated <:dateCreated")
    void deleteHistoryBefore(long dateCreated);

    // Purge the history entry by id.
    @Query("UPDATE WtpHistory SET Purged = 1 WHERE _id = :id")
    void purgeHistoryById(String id);

    //Purge all WRS history.
    @Query("UPDATE WtpHistory SET Purged = 1 WHERE Type = 0 OR Type = 2")
    void purgeWrsHistory();

    //Purge all PC history.
    @Query("UPDATE WtpHistory SET Purged = 1 WHERE Type = 1 OR Type = 3")
    void purgePcHistory();

    // Get all the URL cache entries.
    @Query("SELECT * FROM WtpCache")
    List<WtpCacheEntry> getAllCacheEntries();

    // Get all the Trusted Wi-Fi entries.
    @Query("SELECT * FROM TrustedWifi")
    List<TrustedWifiEntry> getAllTrustedWifi();
}
