/*
 * Implements the WtpDao contract with Room over four SQLite tables: WtpHistory, WtpBWList,
 * WtpCache and TrustedWifi. Inserts go through per-entity insertion adapters that write with
 * INSERT OR REPLACE. Bulk updates and deletes go through reusable shared statements. Each of these
 * writes runs inside its own database transaction. Reads either map a cursor into a list once, or
 * return LiveData that re-runs the same query whenever the invalidation tracker reports a change
 * to the watched table. Every statement and adapter is built once in the constructor and shared
 * across calls on the one RoomDatabase.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Each write method follows the same order: acquire or bind a statement, begin a transaction,
 * execute, mark it successful, then end the transaction and release the statement in finally. A
 * thrown exception skips only the success mark, so the work is rolled back.
 */
public class WtpDaoImpl implements WtpDao {
  /**
   * Supplies transactions, cursor queries and the invalidation tracker to every method here. Every
   * adapter and shared statement below is bound to this same instance.
   */
  private final RoomDatabase __db;

  /**
   * Writes WtpHistory rows from WtpHistoryEntry objects, binding eight columns in the order listed
   * in its INSERT.
   */
  private final EntityInsertionAdapter __insertionAdapterOfWtpHistoryEntry;

  /**
   * Writes WtpBWList rows (id, URL, name, type) from BlockedUrlEntry objects.
   */
  private final EntityInsertionAdapter __insertionAdapterOfBlockedUrlEntry;

  /**
   * Writes WtpCache rows from WtpCacheEntry objects, including the integer score column.
   */
  private final EntityInsertionAdapter __insertionAdapterOfWtpCacheEntry;

  /**
   * Writes TrustedWifi rows keyed by id and carrying the Bssid that deleteTrustedWifiByBssid later
   * matches on.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTrustedWifiEntry;

  /**
   * Soft-deletes the history rows with Type 0 or 2, the same Type pair that observeWrsHistory
   * selects.
   */
  private final SharedSQLiteStatement __preparedStmtOfPurgeWrsHistory;

  /**
   * Soft-deletes the history rows with Type 1 or 3, the pair read by observePcHistory.
   */
  private final SharedSQLiteStatement __preparedStmtOfPurgePcHistory;

  /**
   * Sets Purged on a single history row chosen by its _id, leaving the row in the table.
   */
  private final SharedSQLiteStatement __preparedStmtOfPurgeHistoryById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoryById;

  /**
   * Hard-deletes history rows older than a cutoff. It is the counterpart of getHistorySince.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoryBefore;

  /**
   * Rewrites the URL and Name of one WtpBWList row. Type is not part of the SET list, so it never
   * changes here.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateBwListEntry;

  /**
   * Removes every WtpBWList row of one Type, the same key used by observeBwListByType and
   * getBwListByType.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBwListByType;

  /**
   * Removes one WtpBWList row by _id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBwListById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCache;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCacheById;

  /**
   * Removes cache rows whose URL matches exactly. It removes all of them if more than one shares
   * the URL.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteCacheByUrl;

  /**
   * Empties the TrustedWifi table with no filter.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllTrustedWifi;

  /**
   * Removes TrustedWifi rows by exact Bssid match.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTrustedWifiByBssid;

  /**
   * Only builds the adapters and statement holders here. Each SQL string is handed over through
   * createQuery and compiled when a statement is first acquired, not in this constructor.
   */
  public WtpDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWtpHistoryEntry = new EntityInsertionAdapter<WtpHistoryEntry>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert whose row conflicts on a primary-key or unique constraint
        // delete the old row and write the new one, instead of failing. Re-inserting an entry with
        // an existing _id therefore overwrites it.
        return "INSERT OR REPLACE INTO `WtpHistory`(`_id`,`URL`,`PkgName`,`Type`,`Category`,`Level`,`DateCreated`,`Purged`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WtpHistoryEntry value) {
        // String columns are bound as SQL NULL explicitly when the getter returns null, because
        // bindString does not take null. Indexes are 1-based and must follow the column order in
        // createQuery above.
        if (value.getHistoryId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getHistoryId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getPkgName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPkgName());
        }
        // The int fields are widened to long for bindLong. DateCreated is already a long, so no
        // value is lost.
        stmt.bindLong(4, value.getType());
        stmt.bindLong(5, value.getCategory());
        stmt.bindLong(6, value.getLevel());
        stmt.bindLong(7, value.getDateCreated());
        stmt.bindLong(8, value.getPurged());
      }
    };
    // Same binding scheme as the history adapter: three nullable strings, then the int Type at
    // index 4.
    this.__insertionAdapterOfBlockedUrlEntry = new EntityInsertionAdapter<BlockedUrlEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `WtpBWList`(`_id`,`URL`,`Name`,`Type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlockedUrlEntry value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getType());
      }
    };
    // Binds the two nullable strings, then five numeric columns at indexes 3 to 7, matching the
    // INSERT's column list.
    this.__insertionAdapterOfWtpCacheEntry = new EntityInsertionAdapter<WtpCacheEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `WtpCache`(`_id`,`URL`,`Type`,`Category`,`Level`,`Score`,`DateCreated`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WtpCacheEntry value) {
        if (value.getCacheId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCacheId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        stmt.bindLong(3, value.getType());
        stmt.bindLong(4, value.getCategory());
        stmt.bindLong(5, value.getLevel());
        stmt.bindLong(6, value.getScore());
        stmt.bindLong(7, value.getDateCreated());
      }
    };
    // Binds the id, Bssid and Name as nullable strings, and DateCreated as a long at index 4.
    this.__insertionAdapterOfTrustedWifiEntry = new EntityInsertionAdapter<TrustedWifiEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `TrustedWifi`(`_id`,`Bssid`,`Name`,`DateCreated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrustedWifiEntry value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getBssid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBssid());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getDateCreated());
      }
    };
    this.__preparedStmtOfPurgeWrsHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only flips Purged to 1, so the rows stay on disk. They drop out of observeWrsHistory,
        // whose query requires Purged = 0, but getHistorySince still returns them.
        final String _query = "UPDATE WtpHistory SET Purged = 1 WHERE Type = 0 OR Type = 2";
        return _query;
      }
    };
    this.__preparedStmtOfPurgePcHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Mirrors the WRS purge for Types 1 and 3. A row with Type 2 is untouched by this
        // statement.
        final String _query = "UPDATE WtpHistory SET Purged = 1 WHERE Type = 1 OR Type = 3";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeHistoryById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A single placeholder takes the id. When it is bound to NULL, "_id = NULL" is never true
        // in SQL, so nothing is updated.
        final String _query = "UPDATE WtpHistory SET Purged = 1 WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHistoryById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WtpHistory WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHistoryBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strict less-than: with a cutoff of 1000, a row created at 999 is deleted and one created
        // at exactly 1000 survives.
        final String _query = "DELETE FROM WtpHistory WHERE DateCreated <?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBwListEntry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders are in SET-then-WHERE order: URL is 1, Name is 2 and _id is 3, whatever
        // order the Java method takes its arguments in.
        final String _query = "UPDATE WtpBWList SET URL = ?, Name = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBwListByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Type is bound with bindLong from an int argument.
        final String _query = "DELETE FROM WtpBWList WHERE Type = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBwListById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WtpBWList WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllCache = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WtpCache";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCacheById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WtpCache WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCacheByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Equality on URL, so a NULL argument matches no rows.
        final String _query = "DELETE FROM WtpCache WHERE URL = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllTrustedWifi = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every TrustedWifi row goes, whatever its Bssid.
        final String _query = "DELETE FROM TrustedWifi";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTrustedWifiByBssid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Equality on Bssid. A null Bssid argument deletes nothing.
        final String _query = "DELETE FROM TrustedWifi WHERE Bssid = ?";
        return _query;
      }
    };
  }

  /**
   * Wraps the single insert in a transaction so that a failure while binding or executing leaves
   * the table unchanged.
   */
  @Override
  public void insertHistoryEntry(WtpHistoryEntry entry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfWtpHistoryEntry.insert(entry);
      // Reached only when insert returns normally. Without this mark, endTransaction rolls the
      // insert back.
      __db.setTransactionSuccessful();
    } finally {
      // In finally, so the transaction is always closed even when insert throws.
      __db.endTransaction();
    }
  }

  /**
   * Same transaction wrapper as insertHistoryEntry. An entry whose id already exists replaces the
   * old block-list row.
   */
  @Override
  public void insertBwListEntry(BlockedUrlEntry entry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlockedUrlEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same transaction wrapper. A cache entry with an existing id overwrites the previous row,
   * including its score.
   */
  @Override
  public void insertCacheEntry(WtpCacheEntry entry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfWtpCacheEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same transaction wrapper. A Wi-Fi entry with an existing id replaces the stored Bssid, Name
   * and DateCreated.
   */
  @Override
  public void insertTrustedWifi(TrustedWifiEntry entry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrustedWifiEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Example: a row with Type 2 and Purged 0 is listed by observeWrsHistory. After this call its
   * Purged is 1, and the observer's next recompute drops it.
   */
  @Override
  public void purgeWrsHistory() {
    // The shared statement is taken before the transaction starts and given back only after the
    // transaction ends. The release is in finally, so a failed update still returns the statement
    // for reuse.
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeWrsHistory.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement is not handed to another caller while
      // this transaction is still open.
      __preparedStmtOfPurgeWrsHistory.release(_stmt);
    }
  }

  @Override
  public void purgePcHistory() {
    // Same acquire, transaction and release order as purgeWrsHistory, applied to Types 1 and 3.
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgePcHistory.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurgePcHistory.release(_stmt);
    }
  }

  @Override
  public void purgeHistoryById(String id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeHistoryById.acquire();
    __db.beginTransaction();
    try {
      // Binding happens inside the transaction on the acquired statement. Each call binds index 1
      // afresh, so a value left from an earlier caller is overwritten.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPurgeHistoryById.release(_stmt);
    }
  }

  /**
   * Removes rows for good, unlike the purge methods, which only set Purged. Observers of
   * WtpHistory are invalidated by either kind of change.
   */
  @Override
  public void deleteHistoryBefore(long timestamp) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoryBefore.acquire();
    __db.beginTransaction();
    try {
      // The cutoff is compared with DateCreated as a long. With an argument of 0, only rows with a
      // negative DateCreated match.
      _stmt.bindLong(1, timestamp);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHistoryBefore.release(_stmt);
    }
  }

  /**
   * Only the row whose _id equals id changes. An unknown or null id updates no rows and raises no
   * error.
   */
  @Override
  public void updateBwListEntry(String id, String url, String name) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBwListEntry.acquire();
    __db.beginTransaction();
    try {
      // A null url writes SQL NULL into the URL column rather than leaving the old value in place.
      // The same holds for name below.
      if (url == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, url);
      }
      if (name == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, name);
      }
      if (id == null) {
        _stmt.bindNull(3);
      } else {
        _stmt.bindString(3, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBwListEntry.release(_stmt);
    }
  }

  /**
   * Deletes every block-list row of the given Type in one statement inside one transaction.
   */
  @Override
  public void deleteBwListByType(int type) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBwListByType.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, type);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBwListByType.release(_stmt);
    }
  }

  /**
   * Deletes at most the rows whose _id equals id. A null id matches nothing, because the
   * comparison is with NULL.
   */
  @Override
  public void deleteBwListById(String id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBwListById.acquire();
    __db.beginTransaction();
    try {
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBwListById.release(_stmt);
    }
  }

  /**
   * Binds the URL as text and deletes every cache row with exactly that URL.
   */
  @Override
  public void deleteCacheByUrl(String url) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCacheByUrl.acquire();
    __db.beginTransaction();
    try {
      if (url == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, url);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCacheByUrl.release(_stmt);
    }
  }

  /**
   * Binds the Bssid or NULL, then runs the delete inside its own transaction.
   */
  @Override
  public void deleteTrustedWifiByBssid(String bssid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTrustedWifiByBssid.acquire();
    __db.beginTransaction();
    try {
      if (bssid == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, bssid);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTrustedWifiByBssid.release(_stmt);
    }
  }

  /**
   * Returns rows with Type 0 or 2 that have not been purged, newest DateCreated first. The list
   * refreshes each time WtpHistory changes.
   */
  @Override
  public LiveData<List<WtpHistoryEntry>> observeWrsHistory() {
    final String _sql = "SELECT * FROM WtpHistory WHERE Purged = 0 AND (Type = 0 OR Type = 2) ORDER BY DateCreated DESC";
    // The query takes no arguments (count 0). It is built once and reused for every recompute of
    // this LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<WtpHistoryEntry>>() {
      // Holds the invalidation observer strongly. The tracker keeps only a weak reference, so this
      // field is what keeps the observer alive for as long as the LiveData exists.
      private Observer _observer;

      @Override
      protected List<WtpHistoryEntry> compute() {
        // Registers the observer lazily on the first compute, so it is added once per LiveData
        // even though compute runs again after each invalidation.
        if (_observer == null) {
          _observer = new Observer("WtpHistory") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Any committed change to WtpHistory calls invalidate(), which schedules compute again
          // and posts the new list to active observers.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs the shared query. The cursor is closed in finally, but the statement stays open for
        // the next recompute.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Looks up column positions once before the loop. It throws if the table lacks any
          // expected column, instead of reading wrong data.
          final int _cursorIndexOfHistoryId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("URL");
          final int _cursorIndexOfPkgName = _cursor.getColumnIndexOrThrow("PkgName");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("Category");
          final int _cursorIndexOfLevel = _cursor.getColumnIndexOrThrow("Level");
          final int _cursorIndexOfDateCreated = _cursor.getColumnIndexOrThrow("DateCreated");
          final int _cursorIndexOfPurged = _cursor.getColumnIndexOrThrow("Purged");
          // Presized to the cursor's row count. An empty result gives an empty list, never null.
          final List<WtpHistoryEntry> _result = new ArrayList<WtpHistoryEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final WtpHistoryEntry _item;
            final String _tmpHistoryId;
            _tmpHistoryId = _cursor.getString(_cursorIndexOfHistoryId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpPkgName;
            _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final int _tmpCategory;
            _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final long _tmpDateCreated;
            _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
            final int _tmpPurged;
            _tmpPurged = _cursor.getInt(_cursorIndexOfPurged);
            _item = new WtpHistoryEntry(_tmpHistoryId,_tmpUrl,_tmpPkgName,_tmpType,_tmpCategory,_tmpLevel,_tmpDateCreated,_tmpPurged);
            _result.add(_item);
          }
          // Each recompute returns a new list, built in DateCreated-descending order as the SQL
          // sorts it.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is returned only when this anonymous object is finalized, since every
      // recompute needs it until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Same as observeWrsHistory but for Types 1 and 3. Both LiveData objects watch the whole
   * WtpHistory table, so a change to either type pair recomputes both.
   */
  @Override
  public LiveData<List<WtpHistoryEntry>> observePcHistory() {
    final String _sql = "SELECT * FROM WtpHistory WHERE Purged = 0 AND (Type = 1 OR Type = 3) ORDER BY DateCreated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<WtpHistoryEntry>>() {
      private Observer _observer;

      @Override
      protected List<WtpHistoryEntry> compute() {
        if (_observer == null) {
          _observer = new Observer("WtpHistory") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfHistoryId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("URL");
          final int _cursorIndexOfPkgName = _cursor.getColumnIndexOrThrow("PkgName");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("Category");
          final int _cursorIndexOfLevel = _cursor.getColumnIndexOrThrow("Level");
          final int _cursorIndexOfDateCreated = _cursor.getColumnIndexOrThrow("DateCreated");
          final int _cursorIndexOfPurged = _cursor.getColumnIndexOrThrow("Purged");
          final List<WtpHistoryEntry> _result = new ArrayList<WtpHistoryEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final WtpHistoryEntry _item;
            final String _tmpHistoryId;
            _tmpHistoryId = _cursor.getString(_cursorIndexOfHistoryId);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpPkgName;
            _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final int _tmpCategory;
            _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            final long _tmpDateCreated;
            _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
            final int _tmpPurged;
            _tmpPurged = _cursor.getInt(_cursorIndexOfPurged);
            _item = new WtpHistoryEntry(_tmpHistoryId,_tmpUrl,_tmpPkgName,_tmpType,_tmpCategory,_tmpLevel,_tmpDateCreated,_tmpPurged);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Returns every row newer than the timestamp, including purged ones, because the query has no
   * Purged filter.
   */
  @Override
  public List<WtpHistoryEntry> getHistorySince(long timestamp) {
    final String _sql = "SELECT * FROM WtpHistory WHERE DateCreated >? ORDER BY DateCreated DESC";
    // Argument count 1 matches the single placeholder bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Strict greater-than: with a timestamp of 1000, a row at 1000 is excluded. Together with
    // deleteHistoryBefore(1000), that row is neither deleted nor returned.
    _statement.bindLong(_argIndex, timestamp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfHistoryId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("URL");
      final int _cursorIndexOfPkgName = _cursor.getColumnIndexOrThrow("PkgName");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("Category");
      final int _cursorIndexOfLevel = _cursor.getColumnIndexOrThrow("Level");
      final int _cursorIndexOfDateCreated = _cursor.getColumnIndexOrThrow("DateCreated");
      final int _cursorIndexOfPurged = _cursor.getColumnIndexOrThrow("Purged");
      final List<WtpHistoryEntry> _result = new ArrayList<WtpHistoryEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WtpHistoryEntry _item;
        final String _tmpHistoryId;
        _tmpHistoryId = _cursor.getString(_cursorIndexOfHistoryId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpPkgName;
        _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        final long _tmpDateCreated;
        _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
        final int _tmpPurged;
        _tmpPurged = _cursor.getInt(_cursorIndexOfPurged);
        _item = new WtpHistoryEntry(_tmpHistoryId,_tmpUrl,_tmpPkgName,_tmpType,_tmpCategory,_tmpLevel,_tmpDateCreated,_tmpPurged);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // One-shot query, so the pooled statement is released right after the cursor closes, in
      // finally, even when mapping throws.
      _statement.release();
    }
  }

  /**
   * Type is bound once, before the LiveData is created. Every later recompute reuses that same
   * Type, and any write to WtpBWList triggers a recompute.
   */
  @Override
  public LiveData<List<BlockedUrlEntry>> observeBwListByType(int type) {
    final String _sql = "SELECT * FROM WtpBWList WHERE Type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int is widened to long for the bind, and the bound value stays in the statement for this
    // LiveData's lifetime.
    _statement.bindLong(_argIndex, type);
    return new ComputableLiveData<List<BlockedUrlEntry>>() {
      private Observer _observer;

      @Override
      protected List<BlockedUrlEntry> compute() {
        if (_observer == null) {
          _observer = new Observer("WtpBWList") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfBwId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfBwUrl = _cursor.getColumnIndexOrThrow("URL");
          final int _cursorIndexOfBwName = _cursor.getColumnIndexOrThrow("Name");
          final int _cursorIndexOfBwType = _cursor.getColumnIndexOrThrow("Type");
          final List<BlockedUrlEntry> _result = new ArrayList<BlockedUrlEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BlockedUrlEntry _item;
            final String _tmpBwId;
            _tmpBwId = _cursor.getString(_cursorIndexOfBwId);
            final String _tmpBwUrl;
            _tmpBwUrl = _cursor.getString(_cursorIndexOfBwUrl);
            final String _tmpBwName;
            _tmpBwName = _cursor.getString(_cursorIndexOfBwName);
            final int _tmpBwType;
            _tmpBwType = _cursor.getInt(_cursorIndexOfBwType);
            _item = new BlockedUrlEntry(_tmpBwId,_tmpBwUrl,_tmpBwName,_tmpBwType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Synchronous twin of observeBwListByType. It runs the query on the calling thread and returns
   * the rows in whatever order SQLite produces.
   */
  @Override
  public List<BlockedUrlEntry> getBwListByType(int type) {
    final String _sql = "SELECT * FROM WtpBWList WHERE Type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBwId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfBwUrl = _cursor.getColumnIndexOrThrow("URL");
      final int _cursorIndexOfBwName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfBwType = _cursor.getColumnIndexOrThrow("Type");
      final List<BlockedUrlEntry> _result = new ArrayList<BlockedUrlEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BlockedUrlEntry _item;
        final String _tmpBwId;
        _tmpBwId = _cursor.getString(_cursorIndexOfBwId);
        final String _tmpBwUrl;
        _tmpBwUrl = _cursor.getString(_cursorIndexOfBwUrl);
        final String _tmpBwName;
        _tmpBwName = _cursor.getString(_cursorIndexOfBwName);
        final int _tmpBwType;
        _tmpBwType = _cursor.getInt(_cursorIndexOfBwType);
        _item = new BlockedUrlEntry(_tmpBwId,_tmpBwUrl,_tmpBwName,_tmpBwType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every cache row with no ORDER BY, so callers must not rely on row order.
   */
  @Override
  public List<WtpCacheEntry> getAllCacheEntries() {
    final String _sql = "SELECT * FROM WtpCache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCacheId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("URL");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("Category");
      final int _cursorIndexOfLevel = _cursor.getColumnIndexOrThrow("Level");
      final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("Score");
      final int _cursorIndexOfDateCreated = _cursor.getColumnIndexOrThrow("DateCreated");
      final List<WtpCacheEntry> _result = new ArrayList<WtpCacheEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WtpCacheEntry _item;
        final String _tmpCacheId;
        _tmpCacheId = _cursor.getString(_cursorIndexOfCacheId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        final long _tmpDateCreated;
        _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
        _item = new WtpCacheEntry(_tmpCacheId,_tmpUrl,_tmpType,_tmpCategory,_tmpLevel,_tmpScore,_tmpDateCreated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Watches TrustedWifi and recomputes on every change to that table, returning newest entries
   * first.
   */
  @Override
  public LiveData<List<TrustedWifiEntry>> observeTrustedWifi() {
    // Sorted by DateCreated descending, unlike getAllTrustedWifi, which has no ordering.
    final String _sql = "SELECT * FROM TrustedWifi ORDER BY DateCreated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<TrustedWifiEntry>>() {
      private Observer _observer;

      @Override
      protected List<TrustedWifiEntry> compute() {
        if (_observer == null) {
          _observer = new Observer("TrustedWifi") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfWifiId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfWifiBssid = _cursor.getColumnIndexOrThrow("Bssid");
          final int _cursorIndexOfWifiName = _cursor.getColumnIndexOrThrow("Name");
          final int _cursorIndexOfWifiDateCreated = _cursor.getColumnIndexOrThrow("DateCreated");
          final List<TrustedWifiEntry> _result = new ArrayList<TrustedWifiEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TrustedWifiEntry _item;
            final String _tmpWifiId;
            _tmpWifiId = _cursor.getString(_cursorIndexOfWifiId);
            final String _tmpWifiBssid;
            _tmpWifiBssid = _cursor.getString(_cursorIndexOfWifiBssid);
            final String _tmpWifiName;
            _tmpWifiName = _cursor.getString(_cursorIndexOfWifiName);
            final long _tmpWifiDateCreated;
            _tmpWifiDateCreated = _cursor.getLong(_cursorIndexOfWifiDateCreated);
            _item = new TrustedWifiEntry(_tmpWifiId,_tmpWifiBssid,_tmpWifiName,_tmpWifiDateCreated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Reads all trusted networks once on the calling thread, unordered. The statement is released in
   * finally.
   */
  @Override
  public List<TrustedWifiEntry> getAllTrustedWifi() {
    final String _sql = "SELECT * FROM TrustedWifi";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfWifiId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfWifiBssid = _cursor.getColumnIndexOrThrow("Bssid");
      final int _cursorIndexOfWifiName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfWifiDateCreated = _cursor.getColumnIndexOrThrow("DateCreated");
      final List<TrustedWifiEntry> _result = new ArrayList<TrustedWifiEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrustedWifiEntry _item;
        final String _tmpWifiId;
        _tmpWifiId = _cursor.getString(_cursorIndexOfWifiId);
        final String _tmpWifiBssid;
        _tmpWifiBssid = _cursor.getString(_cursorIndexOfWifiBssid);
        final String _tmpWifiName;
        _tmpWifiName = _cursor.getString(_cursorIndexOfWifiName);
        final long _tmpWifiDateCreated;
        _tmpWifiDateCreated = _cursor.getLong(_cursorIndexOfWifiDateCreated);
        _item = new TrustedWifiEntry(_tmpWifiId,_tmpWifiBssid,_tmpWifiName,_tmpWifiDateCreated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Clears the whole TrustedWifi table in one transaction. Any observeTrustedWifi LiveData then
   * recomputes to an empty list.
   */
  @Override
  public void deleteAllTrustedWifi() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllTrustedWifi.acquire();
    __db.beginTransaction();
    try {
      // Runs the unfiltered delete. If nothing was stored, it simply affects zero rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllTrustedWifi.release(_stmt);
    }
  }
}
