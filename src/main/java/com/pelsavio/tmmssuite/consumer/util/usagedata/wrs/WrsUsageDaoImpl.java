/*
 * Implements WrsUsageDao against a RoomDatabase. The constructor builds the insertion adapter and
 * the shared delete statements once. insert and deleteBefore run their statement in a transaction
 * that commits only if setTransactionSuccessful is reached. getUsagesSince and getUsagesBetween
 * differ only in their WHERE clause and bound arguments. Each acquires a pooled RoomSQLiteQuery,
 * reads every row into a WrsUsage through the five-argument constructor, then closes the cursor
 * and releases the query in a finally block.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.wrs;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class WrsUsageDaoImpl implements WrsUsageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWrsUsage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllItemByPackage;

  // Shared compiled statement. It must be acquired before binding and released after use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllItemBefore;

  public WrsUsageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWrsUsage = new EntityInsertionAdapter<WrsUsage>(__db) {
      @Override
      public String createQuery() {
        // The column order of the placeholders must match bind indexes 1 to 5 in bind below. OR
        // REPLACE overwrites any row that has the same _id.
        return "INSERT OR REPLACE INTO `wrs_usage`(`_id`,`CheckCount`,`BlockCount`,`CheckTime`,`PackageName`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WrsUsage value) {
        // A null id is bound as SQL NULL. Any other id is bound as text.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        // The int counters are widened to long for binding.
        stmt.bindLong(2, value.getCheckCount());
        stmt.bindLong(3, value.getBlockCount());
        stmt.bindLong(4, value.getCheckTime());
        // PackageName may be null. It is stored as SQL NULL, and getString returns null for it
        // when the row is read back.
        if (value.getPackageName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPackageName());
        }
      }
    };
    this.__preparedStmtOfDeleteAllItemByPackage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM wrs_usage";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllItemBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM wrs_usage where CheckTime < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(WrsUsage wrsUsage) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWrsUsage.insert(wrsUsage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(long time) {
    // The statement is acquired before the transaction starts and released in the finally block
    // after the transaction ends, even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllItemBefore.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The cutoff is bound at index 1, the only placeholder.
      _stmt.bindLong(_argIndex, time);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllItemBefore.release(_stmt);
    }
  }

  @Override
  public List<WrsUsage> getUsagesSince(long time) {
    final String _sql = "SELECT * from wrs_usage where CheckTime > ?";
    // The argument count 1 matches the single placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once. getColumnIndexOrThrow throws if the result has no
      // column with that name.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfCheckCount = _cursor.getColumnIndexOrThrow("CheckCount");
      final int _cursorIndexOfBlockCount = _cursor.getColumnIndexOrThrow("BlockCount");
      final int _cursorIndexOfCheckTime = _cursor.getColumnIndexOrThrow("CheckTime");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("PackageName");
      // The list is sized to the row count. No matching rows gives an empty list, never null.
      final List<WrsUsage> _result = new ArrayList<WrsUsage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WrsUsage _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpCheckCount;
        _tmpCheckCount = _cursor.getInt(_cursorIndexOfCheckCount);
        final int _tmpBlockCount;
        _tmpBlockCount = _cursor.getInt(_cursorIndexOfBlockCount);
        final long _tmpCheckTime;
        _tmpCheckTime = _cursor.getLong(_cursorIndexOfCheckTime);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        // Uses the stored id, so the rebuilt entry keeps its row identity.
        _item = new WrsUsage(_tmpUuid,_tmpCheckCount,_tmpBlockCount,_tmpCheckTime,_tmpPackageName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to its pool, whether the loop finished or threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WrsUsage> getUsagesBetween(long start, long end) {
    final String _sql = "SELECT * from wrs_usage where CheckTime between ? and ?";
    // The argument count 2 matches the placeholders: start is bound at index 1 and end at index 2,
    // and both bounds are included.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    // The query runs without an explicit transaction.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfCheckCount = _cursor.getColumnIndexOrThrow("CheckCount");
      final int _cursorIndexOfBlockCount = _cursor.getColumnIndexOrThrow("BlockCount");
      final int _cursorIndexOfCheckTime = _cursor.getColumnIndexOrThrow("CheckTime");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("PackageName");
      // The list is sized to the row count. An empty range gives an empty list.
      final List<WrsUsage> _result = new ArrayList<WrsUsage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WrsUsage _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpCheckCount;
        _tmpCheckCount = _cursor.getInt(_cursorIndexOfCheckCount);
        final int _tmpBlockCount;
        _tmpBlockCount = _cursor.getInt(_cursorIndexOfBlockCount);
        final long _tmpCheckTime;
        _tmpCheckTime = _cursor.getLong(_cursorIndexOfCheckTime);
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        // Builds the entry in the same way as getUsagesSince.
        _item = new WrsUsage(_tmpUuid,_tmpCheckCount,_tmpBlockCount,_tmpCheckTime,_tmpPackageName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup runs on every exit path: close the cursor, then release the query.
      _cursor.close();
      _statement.release();
    }
  }
}
