/*
 * Implements WifiHistoryDao over the given RoomDatabase with hand-bound SQL. insert runs a
 * reusable insertion adapter inside a transaction. The query binds the time threshold, walks the
 * cursor and builds one WifiEntry per row. Column positions are looked up once by name before the
 * loop, and the finally block always closes the cursor and releases the pooled query.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class WifiHistoryDaoImpl implements WifiHistoryDao {
  private final RoomDatabase database;
  private final EntityInsertionAdapter insertAdapter;
  private final SharedSQLiteStatement deleteAllStatement;
  private final SharedSQLiteStatement deleteOlderStatement;

  public WifiHistoryDaoImpl(RoomDatabase database) {
    this.database = database;
    // The adapter compiles the INSERT OR REPLACE statement once and rebinds it for each entry, so
    // a duplicate _id overwrites the stored row instead of failing.
    this.insertAdapter = new EntityInsertionAdapter<WifiEntry>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `wifi_history`(`_id`,`WifiSSID`,`WifiSuspicious`,`WifiPassword`,`WifiIssues`,`CheckDate`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WifiEntry value) {
        // Placeholders are 1-based in column order; a null string is bound with bindNull so it is
        // stored as SQL NULL.
        if (value.getRecordId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRecordId());
        }
        if (value.getSsid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSsid());
        }
        stmt.bindLong(3, value.getSuspicious());
        stmt.bindLong(4, value.getPasswordStatus());
        stmt.bindLong(5, value.getIssues());
        stmt.bindLong(6, value.getCheckDate());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM wifi_history";
        return _query;
      }
    };
    this.deleteOlderStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM wifi_history where CheckDate < ?";
        return _query;
      }
    };
  }

  @Override
  public List<WifiEntry> queryRecentWifiHistory(long time) {
    final String _sql = "SELECT * from wifi_history where CheckDate > ? ORDER BY WifiIssues,CheckDate DESC";
    // Takes a pooled query sized for one argument; release in the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // For example, time 1000 returns rows with CheckDate 1001 or later, never 1000 itself.
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = this.database.query(_statement);
    try {
      // getColumnIndexOrThrow fails with IllegalArgumentException if a column is absent, rather
      // than reading from a wrong index.
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("WifiSSID");
      final int _cursorIndexOfSuspicious = _cursor.getColumnIndexOrThrow("WifiSuspicious");
      final int _cursorIndexOfPasswordStatus = _cursor.getColumnIndexOrThrow("WifiPassword");
      final int _cursorIndexOfIssues = _cursor.getColumnIndexOrThrow("WifiIssues");
      final int _cursorIndexOfCheckDate = _cursor.getColumnIndexOrThrow("CheckDate");
      // The list is presized to the row count; an empty result yields an empty list, not null.
      final List<WifiEntry> _result = new ArrayList<WifiEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WifiEntry _item;
        final String _tmpRecordId;
        // getString returns null for SQL NULL, which is how an entry without an SSID comes back.
        _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final int _tmpSuspicious;
        _tmpSuspicious = _cursor.getInt(_cursorIndexOfSuspicious);
        final int _tmpPasswordStatus;
        _tmpPasswordStatus = _cursor.getInt(_cursorIndexOfPasswordStatus);
        final int _tmpIssues;
        _tmpIssues = _cursor.getInt(_cursorIndexOfIssues);
        final long _tmpCheckDate;
        _tmpCheckDate = _cursor.getLong(_cursorIndexOfCheckDate);
        // Entries are appended in cursor order, so the ORDER BY ranking is kept in the list.
        _item = new WifiEntry(_tmpRecordId, _tmpSsid,_tmpSuspicious, _tmpPasswordStatus, _tmpIssues, _tmpCheckDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(WifiEntry entry) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    this.database.beginTransaction();
    try {
      insertAdapter.insert(entry);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }
}
