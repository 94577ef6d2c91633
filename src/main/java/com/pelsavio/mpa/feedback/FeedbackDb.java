/*
 * Gives SQLite access to the "FeebackData" table through a shared DatabaseHelper. Each row is one
 * cached feedback file, keyed by token, and holds the cache file name, a retry counter, the
 * DataType ordinal and an extra string. Each method gets its own readable or writable database
 * from the helper and closes the statement or cursor it opened. TableCreator supplies the schema
 * as a DatabaseHelper migration.
 */
package com.pelsavio.mpa.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelsavio.mpa.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class FeedbackDb {
    private final DatabaseHelper db;

    FeedbackDb(Context context) {
        db = DatabaseHelper.getInstance(context);
    }

    /**
     * The compiled statement is closed in finally, so it is released even when the query throws.
     */
    public long count() {
        String selectCountSql = "select count(*) from FeebackData;";
        SQLiteStatement statement = db.getReadableDatabase().compileStatement(selectCountSql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * retry_num is not written, so a new row takes the schema default of 2 and the record's own
     * retryNum is ignored. Because token is the primary key, a duplicate token makes insert return
     * -1, and that return value is dropped.
     */
    public void insert(FeedbackRecord record) {
        ContentValues values = new ContentValues(4);
        values.put("token", record.getToken());
        values.put("file_name", record.getFileName());
        values.put("type", record.getType());
        values.put("extra", record.getExtra());

        db.getWritableDatabase().insert("FeebackData", null, values);
    }

    /**
     * An unknown token matches no row and deletes nothing.
     */
    public void delete(String token) {
        String where = "token=?";
        db.getWritableDatabase().delete("FeebackData", where, new String[]{token});
    }

    /**
     * Updates only the row with this token; an unknown token changes nothing.
     */
    public void updateRetryNum(String token, int retryNum) {
        ContentValues values = new ContentValues(1);
        values.put("retry_num", retryNum);
        String where = "token=?";
        db.getWritableDatabase().update("FeebackData", values, where, new String[]{token});
    }

    /**
     * Rows come back in whatever order the query yields, since there is no ORDER BY. An empty
     * table or a null cursor gives an empty list rather than null. Column indices are looked up
     * once, before the loop.
     */
    public List<FeedbackRecord> loadAll() {
        List<FeedbackRecord> records = new ArrayList<FeedbackRecord>();
        Cursor cursor = db.getReadableDatabase().query("FeebackData", new String[]{
                "token",
                "file_name",
                "retry_num",
                "type",
                "extra"}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int colTokenIndex = cursor.getColumnIndex("token");
            int colFileNameIndex = cursor.getColumnIndex("file_name");
            int colRetryNumIndex = cursor.getColumnIndex("retry_num");
            int colTypeIndex = cursor.getColumnIndex("type");
            int colExtraIndex = cursor.getColumnIndex("extra");

            while (!cursor.isAfterLast()) {
                String token = cursor.getString(colTokenIndex);
                String fileName = cursor.getString(colFileNameIndex);
                int retryNum = cursor.getInt(colRetryNumIndex);
                int type = cursor.getInt(colTypeIndex);
                String extra = cursor.getString(colExtraIndex);
                FeedbackRecord record = new FeedbackRecord(token, fileName, retryNum, type, extra);
                records.add(record);
                cursor.moveToNext();
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return records;
    }

    /**
     * True as soon as at least one row has this file name; the token column is fetched only to
     * count rows.
     */
    public boolean existsByFileName(String fileName) {
        boolean exists = false;
        Cursor cursor = db.getReadableDatabase().query("FeebackData",
                new String[]{"token"},
                "file_name=?", new String[]{fileName},
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * file_name is not unique in the schema, so only the first returned row is used; null when no
     * row matches.
     */
    public FeedbackRecord findByFileName(String fileName) {
        Cursor cursor = db.getReadableDatabase().query("FeebackData",
                new String[]{"token",
                        "retry_num",
                        "type",
                        "extra"},
                "file_name=?", new String[]{fileName},
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String token = cursor.getString(cursor.getColumnIndex("token"));
            int retryNum = cursor.getInt(cursor.getColumnIndex("retry_num"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String extra = cursor.getString(cursor.getColumnIndex("extra"));

            cursor.close();
            return new FeedbackRecord(token, fileName, retryNum, type, extra);
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public static class TableCreator implements DatabaseHelper.DatabaseMigration {

        @Override
        public void create(SQLiteDatabase db) {
            // token is the primary key, retry_num defaults to 2, and type holds the DataType
            // ordinal (Folder 0, File 1, Text 2). IF NOT EXISTS makes repeated calls leave an
            // existing table as it is.
            StringBuilder sql = new StringBuilder(10);
            sql.append("CREATE TABLE IF NOT EXISTS ")
                    .append("FeebackData")
                    .append("(")
                    .append("token").append(" TEXT NOT NULL PRIMARY KEY, ")
                    .append("file_name").append(" TEXT NOT NULL, ")
                    .append("retry_num").append(" INTEGER DEFAULT 2, ")
                    .append("type").append(" INTEGER NOT NULL, ")
                    .append("extra").append(" TEXT );");
            db.execSQL(sql.toString());
        }

        /**
         * Any version change leaves the existing table unchanged.
         */
        @Override
        public void upgrade(SQLiteDatabase db, int oldVer, int newVer) {
        }
    }
}
