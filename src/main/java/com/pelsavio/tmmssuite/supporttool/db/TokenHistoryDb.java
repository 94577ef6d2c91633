package com.pelsavio.tmmssuite.supporttool.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The support tokens the upload service gave, with the time each came, for the log history screen.
 */
public class TokenHistoryDb extends SQLiteOpenHelper {
	private static final String TABLE = "token_history";
	private static TokenHistoryDb instance;

	private TokenHistoryDb(Context context) {
		super(context, "token_history.db", null, 1);
	}

	public static synchronized TokenHistoryDb getInstance(Context context) {
		if (instance == null) {
			instance = new TokenHistoryDb(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Token TEXT, logTime INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Returns the new row id, or -1 on failure. */
	public long addToken(String token, long time) {
		ContentValues values = new ContentValues();
		values.put("Token", token);
		values.put("logTime", time);
		return getWritableDatabase().insert(TABLE, null, values);
	}

	public long insertToken(String token, long time) {
		return addToken(token, time);
	}

	/** Newest first. */
	public Cursor queryTokens() {
		return getReadableDatabase().query(TABLE, null, null, null, null, null, "logTime DESC");
	}
}
