package com.pelsavio.mpa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavio.mpa.feedback.FeedbackDb;

/**
 * The MPA database; its tables are made by the migrations listed here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final DatabaseMigration[] migrations = {new FeedbackDb.TableCreator()};

    public interface DatabaseMigration {
        void create(SQLiteDatabase db);

        void upgrade(SQLiteDatabase db, int oldVer, int newVer);
    }

    private DatabaseHelper(Context context) {
        super(context, "mpa.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseMigration m : migrations) {
            m.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DatabaseMigration m : migrations) {
            m.upgrade(db, oldVersion, newVersion);
        }
    }
}
