/*
 * Implements ApprovedAppDao over a RoomDatabase. The constructor builds one insertion adapter and
 * reusable delete statements, and each method binds its arguments, runs the SQL and maps cursor
 * rows back to ApprovedApp objects. Writes run inside a transaction that is marked successful only
 * after the statement executes, so an exception rolls the write back. Reads acquire a pooled query
 * and release it together with the cursor in a finally block.
 */
package com.pelsavio.billingsecurity.database.approved;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ApprovedAppDaoImpl implements ApprovedAppDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfApprovedApp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByPackageName;

  public ApprovedAppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApprovedApp = new EntityInsertionAdapter<ApprovedApp>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites a row whose _id already exists instead of failing on the
        // key constraint.
        return "INSERT OR REPLACE INTO `PayGuardApprovedApp`(`_id`,`AppName`,`PackageName`,`ApprovedDate`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApprovedApp value) {
        // Placeholders are numbered from 1 in the column order of the query, so index 1 is _id and
        // index 4 is ApprovedDate; null strings are bound through bindNull.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppName());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        // ApprovedDate is a primitive long, so it needs no null check.
        stmt.bindLong(4, value.getApprovedDate());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PayGuardApprovedApp";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PayGuardApprovedApp where ApprovedDate < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPackageName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PayGuardApprovedApp where PackageName = ?";
        return _query;
      }
    };
  }

  @Override
  public List<ApprovedApp> getAll() {
    final String _sql = "SELECT * from PayGuardApprovedApp ORDER BY ApprovedDate DESC";
    // The second argument is the placeholder count, zero here because the query takes no
    // parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indices are looked up by name once, before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfAppName = _cursor.getColumnIndexOrThrow("AppName");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("PackageName");
      final int _cursorIndexOfApprovedDate = _cursor.getColumnIndexOrThrow("ApprovedDate");
      // The list is sized to the row count, and an empty table yields an empty list, never null.
      final List<ApprovedApp> _result = new ArrayList<ApprovedApp>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ApprovedApp _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpAppName;
        _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final long _tmpApprovedDate;
        _tmpApprovedDate = _cursor.getLong(_cursorIndexOfApprovedDate);
        _item = new ApprovedApp(_tmpId,_tmpAppName,_tmpPackageName,_tmpApprovedDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(ApprovedApp application) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfApprovedApp.insert(application);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByPackageName(String pkgName) {
    // acquire hands out the shared compiled statement, and release in the finally block returns it
    // so later calls can reuse it instead of compiling a new one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPackageName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (pkgName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, pkgName);
      }
      // A package name with no matching rows deletes nothing and is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByPackageName.release(_stmt);
    }
  }
}
