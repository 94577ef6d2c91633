/*
 * Implements SocialUsageDao against a RoomDatabase. The constructor builds the insertion adapter
 * and the shared delete statements once, all tied to that database. insert and deleteBefore run
 * their statement inside a transaction that commits only if setTransactionSuccessful is reached.
 * getUsageBetween binds the two range bounds into a pooled RoomSQLiteQuery and turns each cursor
 * row back into a SocialUsage. It then closes the cursor and releases the query.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.social;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class SocialUsageDaoImpl implements SocialUsageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSocialUsage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllItemByPackage;

  // Compiled once and shared. deleteBefore must acquire it before binding and release it
  // afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllItemBefore;

  public SocialUsageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSocialUsage = new EntityInsertionAdapter<SocialUsage>(__db) {
      @Override
      public String createQuery() {
        // The column order of the placeholders must match bind indexes 1 to 5 below. OR REPLACE
        // overwrites any row that has the same _id.
        return "INSERT OR REPLACE INTO `social_usage`(`_id`,`ScanCount`,`Concerns`,`Fixed`,`ScanTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SocialUsage value) {
        // A null id is bound as SQL NULL. Any other id is bound as text.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        // The int counters are widened to long, because SQLite binding only takes integers as
        // long.
        stmt.bindLong(2, value.getScanCount());
        stmt.bindLong(3, value.getConcerns());
        stmt.bindLong(4, value.getFixed());
        stmt.bindLong(5, value.getScanTime());
      }
    };
    this.__preparedStmtOfDeleteAllItemByPackage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM social_usage";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllItemBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM social_usage where ScanTime < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(SocialUsage socialUsageEntry) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSocialUsage.insert(socialUsageEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBefore(long time) {
    // Acquiring the shared statement reuses the compiled SQL. Releasing it in the finally block
    // makes it available to the next call, even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllItemBefore.acquire();
    __db.beginTransaction();
    try {
      // Bind indexes start at 1. The only placeholder is the cutoff time.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, time);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllItemBefore.release(_stmt);
    }
  }

  @Override
  public List<SocialUsage> getUsageBetween(long start, long end) {
    final String _sql = "SELECT * from social_usage where ScanTime between ? and ?";
    // The argument count 2 matches the two placeholders: start is bound at index 1 and end at
    // index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    // The query runs without an explicit transaction.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each column index is looked up once before the loop. getColumnIndexOrThrow throws if the
      // result has no column with that name.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfScanCount = _cursor.getColumnIndexOrThrow("ScanCount");
      final int _cursorIndexOfConcerns = _cursor.getColumnIndexOrThrow("Concerns");
      final int _cursorIndexOfFixed = _cursor.getColumnIndexOrThrow("Fixed");
      final int _cursorIndexOfScanTime = _cursor.getColumnIndexOrThrow("ScanTime");
      // The list is sized to the row count. An empty range gives an empty list, never null.
      final List<SocialUsage> _result = new ArrayList<SocialUsage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SocialUsage _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final int _tmpScanCount;
        _tmpScanCount = _cursor.getInt(_cursorIndexOfScanCount);
        final int _tmpConcerns;
        _tmpConcerns = _cursor.getInt(_cursorIndexOfConcerns);
        final int _tmpFixed;
        _tmpFixed = _cursor.getInt(_cursorIndexOfFixed);
        final long _tmpScanTime;
        _tmpScanTime = _cursor.getLong(_cursorIndexOfScanTime);
        // Uses the constructor that takes the stored id, so the row keeps its _id instead of
        // getting a new UUID.
        _item = new SocialUsage(_tmpUuid,_tmpScanCount,_tmpConcerns,_tmpFixed,_tmpScanTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The finally block runs on success and on exception. It closes the cursor first, then
      // returns the query object to its pool.
      _cursor.close();
      _statement.release();
    }
  }
}
