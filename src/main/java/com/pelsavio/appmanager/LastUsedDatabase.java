/*
 * Persists one last-used timestamp per package name in an SQLite table inside app_man.dat. Access
 * goes through a lazily created, process-wide singleton built on the application context.
 * getLastUsedTime reads a row, and setLastUsedTime inserts or overwrites it, so each package keeps
 * only its latest value.
 */
package com.pelsavio.appmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;

public class LastUsedDatabase extends SQLiteOpenHelper {
    private static LastUsedDatabase instance = null;
    private static String tableName = "app_freq";
    private static String pkgNameColumn = "pkg_name";
    private static String lastUsedColumn = "last_used_time";

    private LastUsedDatabase(Context context) {
        super(context, "app_man.dat", null, 1);
    }

    public static synchronized LastUsedDatabase getInstance()
    {
        if (instance == null) {
            instance = new LastUsedDatabase(AppContextProvider.getContext(AppContextHolder.app));
        }
        return instance;
    }

    /**
     * Returns -1 when the package has no row or the query gives no cursor. Callers combining it
     * with Math.max then rank it below any real time.
     */
    public long getLastUsedTime(String pkgName)
    {
        SQLiteDatabase db = instance.getReadableDatabase();
        String[] columns = new String[]{ lastUsedColumn };
        String selection = pkgNameColumn + " =? ";
        String[] selectionArgs = new String[]{ pkgName };

        long lastUsedTime = -1L;

        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(lastUsedColumn);
                lastUsedTime = cursor.getLong(idx);
            }
            cursor.close();
        } else {
            Logger.warn("app manager db query failed");
        }
        return lastUsedTime;
    }

    /**
     * Looks up the row first, then updates it or inserts a new one, so the primary key stays
     * unique. Failures of either write are only logged.
     */
    public void setLastUsedTime(String pkgName, long time)
    {
        SQLiteDatabase db = instance.getWritableDatabase();
        String[] columns = new String[]{ lastUsedColumn };
        String selection = pkgNameColumn + " =? ";
        String[] selectionArgs = new String[]{ pkgName };

        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(lastUsedColumn, Long.valueOf(time));
                int affected = db.update(tableName, values, selection, selectionArgs);
                if (affected <= 0) {
                    Logger.error("Failed to update freq for: " + pkgName);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(pkgNameColumn, pkgName);
                values.put(lastUsedColumn, Long.valueOf(time));

                long rowID = db.insert(tableName, null, values);
                if (rowID < 0L) {
                    Logger.error("Failed to insert freq for: " + pkgName);
                }
            }
            cursor.close();
        } else {
            Logger.warn("app manager db query failed");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // pkg_name is the primary key, so each package holds at most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "( " + pkgNameColumn + " TEXT NOT NULL," + lastUsedColumn + " INTEGER NOT NULL, primary key (" + pkgNameColumn + ") );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table, discarding all stored times before it is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
}
