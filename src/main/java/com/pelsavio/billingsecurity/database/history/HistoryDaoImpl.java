/*
 * Implements HistoryDao over a RoomDatabase, mapping each PayGuardHistory row of three strings,
 * four int values and a long CheckDate to and from HistoryEntity. The constructor prepares the
 * insert adapter and reusable delete statements. getAll and getSince share the same
 * cursor-to-entity loop and differ only in the bound time filter. Insert and delete each run in
 * their own transaction and roll back if the statement throws, while reads borrow a pooled query
 * and release it with the cursor in a finally block.
 */
package com.pelsavio.billingsecurity.database.history;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class HistoryDaoImpl implements HistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfHistoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  public HistoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryEntity = new EntityInsertionAdapter<HistoryEntity>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites an existing row with the same _id instead of failing on the
        // key constraint.
        return "INSERT OR REPLACE INTO `PayGuardHistory`(`_id`,`PackageName`,`AppName`,`WifiStatus`,`DeviceStatus`,`AppStatus`,`OverlayType`,`CheckDate`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntity value) {
        // Placeholders are numbered from 1 in the column order above: 1 is _id, 2 PackageName, 3
        // AppName, 4 to 7 the three statuses and the overlay type, and 8 CheckDate. Null strings
        // are bound through bindNull.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPackageName());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAppName());
        }
        // The int statuses widen to long for bindLong and are read back with getInt.
        stmt.bindLong(4, value.getWifiStatus());
        stmt.bindLong(5, value.getDeviceStatus());
        stmt.bindLong(6, value.getAppStatus());
        stmt.bindLong(7, value.getOverlayType());
        stmt.bindLong(8, value.getCheckDate());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PayGuardHistory";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PayGuardHistory where CheckDate < ?";
        return _query;
      }
    };
  }

  @Override
  public List<HistoryEntity> getAll() {
    final String _sql = "SELECT * from PayGuardHistory ORDER BY CheckDate DESC";
    // The placeholder count is zero because the query has no parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("PackageName");
      final int _cursorIndexOfAppName = _cursor.getColumnIndexOrThrow("AppName");
      final int _cursorIndexOfWifiStatus = _cursor.getColumnIndexOrThrow("WifiStatus");
      final int _cursorIndexOfDeviceStatus = _cursor.getColumnIndexOrThrow("DeviceStatus");
      final int _cursorIndexOfAppStatus = _cursor.getColumnIndexOrThrow("AppStatus");
      final int _cursorIndexOfOverlayType = _cursor.getColumnIndexOrThrow("OverlayType");
      final int _cursorIndexOfCheckDate = _cursor.getColumnIndexOrThrow("CheckDate");
      // The list's capacity matches the row count, and no rows gives an empty list.
      final List<HistoryEntity> _result = new ArrayList<HistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryEntity _item;
        final String _tmpA;
        // The temporaries are passed to the constructor in this order: id, package name, app name,
        // wifi, device, app status, overlay type, check date. Reordering either the reads or the
        // constructor call would shift values into the wrong fields.
        _tmpA = _cursor.getString(_cursorIndexOfId);
        final String _tmpB;
        _tmpB = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpC;
        _tmpC = _cursor.getString(_cursorIndexOfAppName);
        final int _tmpD;
        _tmpD = _cursor.getInt(_cursorIndexOfWifiStatus);
        final int _tmpE;
        _tmpE = _cursor.getInt(_cursorIndexOfDeviceStatus);
        final int _tmpF;
        _tmpF = _cursor.getInt(_cursorIndexOfAppStatus);
        final int _tmpG;
        _tmpG = _cursor.getInt(_cursorIndexOfOverlayType);
        final long _tmpH;
        _tmpH = _cursor.getLong(_cursorIndexOfCheckDate);
        _item = new HistoryEntity(_tmpA,_tmpB,_tmpC,_tmpD,_tmpE,_tmpF,_tmpG,_tmpH);
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs even if mapping throws, so the cursor is closed and the pooled query returned on
      // every path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<HistoryEntity> getSince(long time) {
    final String _sql = "SELECT * from PayGuardHistory where CheckDate > ? ORDER BY CheckDate DESC";
    // One placeholder is reserved for the time bound, which is bound at index 1 before the query
    // runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // For example, getSince(1000) returns rows checked at 1001 and later, newest first, and omits
    // a row checked exactly at 1000.
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("PackageName");
      final int _cursorIndexOfAppName = _cursor.getColumnIndexOrThrow("AppName");
      final int _cursorIndexOfWifiStatus = _cursor.getColumnIndexOrThrow("WifiStatus");
      final int _cursorIndexOfDeviceStatus = _cursor.getColumnIndexOrThrow("DeviceStatus");
      final int _cursorIndexOfAppStatus = _cursor.getColumnIndexOrThrow("AppStatus");
      final int _cursorIndexOfOverlayType = _cursor.getColumnIndexOrThrow("OverlayType");
      final int _cursorIndexOfCheckDate = _cursor.getColumnIndexOrThrow("CheckDate");
      final List<HistoryEntity> _result = new ArrayList<HistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryEntity _item;
        final String _tmpA;
        _tmpA = _cursor.getString(_cursorIndexOfId);
        final String _tmpB;
        _tmpB = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpC;
        _tmpC = _cursor.getString(_cursorIndexOfAppName);
        final int _tmpD;
        _tmpD = _cursor.getInt(_cursorIndexOfWifiStatus);
        final int _tmpE;
        _tmpE = _cursor.getInt(_cursorIndexOfDeviceStatus);
        final int _tmpF;
        _tmpF = _cursor.getInt(_cursorIndexOfAppStatus);
        final int _tmpG;
        _tmpG = _cursor.getInt(_cursorIndexOfOverlayType);
        final long _tmpH;
        _tmpH = _cursor.getLong(_cursorIndexOfCheckDate);
        _item = new HistoryEntity(_tmpA,_tmpB,_tmpC,_tmpD,_tmpE,_tmpF,_tmpG,_tmpH);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(HistoryEntity history) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryEntity.insert(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(long time) {
    // The shared delete statement is acquired before the transaction starts and released in
    // finally, so the next call can reuse the same compiled statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Rows with a CheckDate below time are removed; deleteBefore(1000) drops a row at 999 and
      // keeps one at 1000.
      _stmt.bindLong(_argIndex, time);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }
}
