/*
 * Room DAO implementation that runs the scan_usage SQL directly against a RoomDatabase. The
 * constructor prepares reusable statements once. Reads acquire a pooled query, bind parameters by
 * 1-based index, map each cursor row through the id-taking ScanUsage constructor and release their
 * resources in finally. Writes run inside a transaction that commits only if no exception escapes
 * before setTransactionSuccessful.
 */
package com.pelsavio.tmmssuite.consumer.util.usagedata.scan;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ScanUsageDaoImpl implements ScanUsageDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;
    private final SharedSQLiteStatement deleteAllStatement;
    private final SharedSQLiteStatement deleteOlderThanStatement;

    public ScanUsageDaoImpl(RoomDatabase database) {
        this.database = database;
        // Binds ScanUsage fields to the seven placeholders in column order; the null checks send
        // SQL NULL for a missing id or type instead of passing null to bindString.
        insertionAdapter = new EntityInsertionAdapter<ScanUsage>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `scan_usage`(`_id`,`ScanCount`,`Concerns`,`HighRiskConcerns`,`Fixed`,`ScanTime`,`Type`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScanUsage value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                stmt.bindLong(2, value.getScanCount());
                stmt.bindLong(3, value.getConcerns());
                stmt.bindLong(4, value.getHighRiskConcerns());
                stmt.bindLong(5, value.getFixed());
                stmt.bindLong(6, value.getScanTime());
                if (value.getType() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getType());
                }
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM scan_usage";
            }
        };
        // Compiled once and shared: acquire and release in deleteOlderThan hand out the same
        // statement, so its placeholder is rebound on every call.
        deleteOlderThanStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM scan_usage where ScanTime < ?";
            }
        };
    }

    @Override
    public List<ScanUsage> getUsagesBetween(long start, long end) {
        // Both bounds are inclusive, so a row whose ScanTime equals start or end is returned; when
        // start is greater than end the result is empty.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from scan_usage where ScanTime between ? and ?", 2);
        _statement.bindLong(1, start);
        _statement.bindLong(2, end);
        Cursor _cursor = this.database.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop, so each row is read by
            // fixed index; a missing column throws here.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
            int _cursorIndexOfScanCount = _cursor.getColumnIndexOrThrow("ScanCount");
            int _cursorIndexOfConcerns = _cursor.getColumnIndexOrThrow("Concerns");
            int _cursorIndexOfHighRiskConcerns = _cursor.getColumnIndexOrThrow("HighRiskConcerns");
            int _cursorIndexOfFixed = _cursor.getColumnIndexOrThrow("Fixed");
            int _cursorIndexOfScanTime = _cursor.getColumnIndexOrThrow("ScanTime");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
            // Sized to the row count so the list does not grow while it fills.
            List<ScanUsage> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new ScanUsage(_cursor.getString(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfScanCount), _cursor.getInt(_cursorIndexOfConcerns), _cursor.getInt(_cursorIndexOfHighRiskConcerns), _cursor.getInt(_cursorIndexOfFixed), _cursor.getLong(_cursorIndexOfScanTime), _cursor.getString(_cursorIndexOfType)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ScanUsage> getUsagesBetweenExcludingType(long start, long end, String type) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from scan_usage where Type != ? and (ScanTime between ? and ?)", 3);
        // A null type is bound as NULL; in SQL, Type != NULL is never true, so that call returns
        // no rows. Rows whose Type column is NULL are likewise never matched.
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        _statement.bindLong(2, start);
        _statement.bindLong(3, end);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
            int _cursorIndexOfScanCount = _cursor.getColumnIndexOrThrow("ScanCount");
            int _cursorIndexOfConcerns = _cursor.getColumnIndexOrThrow("Concerns");
            int _cursorIndexOfHighRiskConcerns = _cursor.getColumnIndexOrThrow("HighRiskConcerns");
            int _cursorIndexOfFixed = _cursor.getColumnIndexOrThrow("Fixed");
            int _cursorIndexOfScanTime = _cursor.getColumnIndexOrThrow("ScanTime");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
            List<ScanUsage> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new ScanUsage(_cursor.getString(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfScanCount), _cursor.getInt(_cursorIndexOfConcerns), _cursor.getInt(_cursorIndexOfHighRiskConcerns), _cursor.getInt(_cursorIndexOfFixed), _cursor.getLong(_cursorIndexOfScanTime), _cursor.getString(_cursorIndexOfType)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteOlderThan(long time) {
        SupportSQLiteStatement _stmt = this.deleteOlderThanStatement.acquire();
        // The transaction wraps the delete so endTransaction rolls it back if binding or execution
        // throws before setTransactionSuccessful.
        this.database.beginTransaction();
        try {
            _stmt.bindLong(1, time);
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Returning the statement lets the next call reuse it; it runs after endTransaction so
            // both happen even on failure.
            this.deleteOlderThanStatement.release(_stmt);
        }
    }

    @Override
    public void insert(ScanUsage scanUsage) {
        // The adapter runs INSERT OR REPLACE, so an existing row with the same _id is overwritten
        // rather than rejected.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(scanUsage);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
